/*
 * Wraps a single MaxRewardedAd, loading and showing it on the Cocos2d-x activity's UI thread and
 * forwarding each listener callback to PluginAdsSDKImpl as a result code. A load only starts when
 * PluginAdsSDKImpl reports that one is needed, no load is already running and no ad is ready.
 * isLoading is set when a load starts and cleared by onAdLoaded or onAdLoadFailed. A failed load
 * is retried after an exponential delay capped at 64 seconds, and hiding an ad or failing to
 * display one starts the next load.
 */
package com.es.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.es.analytis.PluginAdsSDKImpl;
import com.es.utils.PackageReflection;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 激励视频播放
 */
public class RewardedAd implements MaxRewardedAdListener {

    private static final String TAG = "RewardedAd";
    /**
     * Bound to the ad unit id read from the string resource "ad_unit_id" and to the activity
     * passed to the constructor.
     */
    private final MaxRewardedAd rewardedAd;
    /**
     * Main-looper handler, so delayed retries post load() on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;

    /**
     * Number of consecutive failed loads; it sets the retry delay and is reset to 0 on a
     * successful load.
     */
    private int retryAttempt;
    /**
     * True from the loadAd call until the load or load-failed callback, so repeated load() calls
     * do not start overlapping requests.
     */
    private boolean isLoading = false;

    public RewardedAd(Activity activity) {
        adUnitId = PackageReflection.getRClassStringRes("ad_unit_id");
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        rewardedAd.setListener(this);
        // The cast requires the PluginAdsSDKImpl instance to implement MaxAdRevenueListener,
        // otherwise it throws ClassCastException.
        rewardedAd.setRevenueListener((MaxAdRevenueListener) PluginAdsSDKImpl.getInstance());

        retryAttempt = 0;
    }

    public void load() {
        Log.d(TAG, "load");
        Cocos2dxHelper.getActivity().runOnUiThread(() -> {

            if (!((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).isNeedLoadRewardedAd()) {
                return;
            }

            if (!isLoading && !isReady()) {
                Log.d(TAG, "loading reward ads");
                isLoading = true;
                rewardedAd.loadAd();
            }
        });
    }

    public boolean isReady() {
        return rewardedAd.isReady();
    }

    /**
     * If no ad is ready, nothing is shown and no result code is reported to the plugin.
     */
    public void show(String placement) {
        Cocos2dxHelper.getActivity().runOnUiThread(() -> {

            if (isReady()) {
                rewardedAd.showAd(placement);
            }
        });
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        Log.d(TAG, "onAdLoaded");
        // Clearing the flag lets the next load() call, such as the one after onAdHidden, start a
        // request.
        isLoading = false;

        // Reset retry attempt
        retryAttempt = 0;

        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_LOAD_SUCCEEDED);
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {
        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_SHOW_SUCCEEDED);
    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_HIDE);
        // Rewarded ad is hidden. Pre-load the next ad
        load();
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {
        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_CLICK);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.d(TAG, "onAdLoadFailed, message = " + error.getMessage());
        isLoading = false;

        // Rewarded ad failed to load. Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
        retryAttempt++;
        // Delay is 2^min(6, attempt) seconds: attempt 1 gives 2000 ms, attempt 3 gives 8000 ms,
        // and attempt 6 or more gives 64000 ms.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The retried load() checks isNeedLoadRewardedAd again, so the retry does nothing if the
        // plugin no longer needs an ad.
        handler.postDelayed(this::load, delayMillis);

        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_LOAD_FAILED);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_SHOW_FAILED);
        // Rewarded ad failed to display. Load the next ad
        Log.d(TAG, "onAdDisplayFailed, message = " + error.getMessage());
        load();
    }

    /**
     * Start and completion are not reported; the reward is reported only through onUserRewarded.
     */
    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
        // Label and amount are only logged; the plugin receives just the reward result code.
        Log.d(TAG, maxReward.getLabel() + " " + maxReward.getAmount());
        ((PluginAdsSDKImpl) PluginAdsSDKImpl.getInstance()).onRewardedAdResult(PluginAdsSDKImpl.AD_CODE_DID_REWARD);
    }
}
