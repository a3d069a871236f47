/*
 * Drives AppLovin MAX rewarded ads: init starts the SDK, and once consent handling is done initAds
 * creates a single RewardedAd and starts loading it. isVideoReady, loadVideo and showVideo only
 * act after that point. Ad results come back through onRewardedAdResult and go on to the native
 * layer via PluginMgr.onAdsResult.
 */
package com.es.analytis;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.es.ads.RewardedAd;
import com.es.utils.ObjectDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginAdsSDKImpl extends PluginAdsSDK implements  MaxAdRevenueListener {

    public static final String TAG = "PluginAdsSDKImpl_ES";
    private static PluginAdsSDKImpl instance;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {
            }.getType(), new ObjectDeserializer())
            .create();

    private RewardedAd rewardedAd;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean needLoadRewardedAd = true;
    private boolean needLoadInterstitialAd = false;

    public static final int AD_TYPE_REWARDED_AD = 0;

    /**
     * Result codes handed to onRewardedAdResult and forwarded unchanged to the native side.
     */
    public static final int AD_CODE_SHOW_SUCCEEDED = 1;
    public static final int AD_CODE_HIDE = 2;
    public static final int AD_CODE_DID_REWARD = 3;
    public static final int AD_CODE_DONT_REWARD = 6;
    public static final int AD_CODE_CLICK = 30;
    public static final int AD_CODE_IMPRESSION = 40;

    public static final int AD_CODE_LOAD_SUCCEEDED = 10;
    public static final int AD_CODE_LOAD_FAILED = 11;
    public static final int AD_CODE_SHOW_FAILED = 12;

    /**
     * SDK initialization is asynchronous; until its callback reaches initAds, rewardedAd is null
     * and the video methods do nothing.
     */
    @Override
    public void init(final Activity activity) {
        // initialize the SDK
        Log.d(TAG, "init");
        AppLovinSdk.getInstance(activity).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( activity, configuration -> {
            // Whether consent applies, does not apply or is unknown, initAds is reached in the
            // end; only in the first case does it wait for the consent dialog's completion
            // callback.
            if(configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                //Show user consent dialog
                AppLovinSdk.getInstance(activity).getUserService().showConsentDialog(activity, () -> initAds(activity));
            } else if(configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                // No need to show consent dialog, proceed with initialization
                initAds(activity);
            } else {
                // Consent dialog state is unknown. Proceed with initialization
                initAds(activity);
            }
        } );
    }

    private void initAds(Activity activity) {
        Log.d(TAG, "initAds");

        // 初始化rewarded ad
        if (rewardedAd == null) {
            // The ad is created only once, so calling initAds again keeps the existing ad object
            // and just loads it again.
            rewardedAd = new RewardedAd(activity);
        }
        loadVideo();
    }

    @Override
    public boolean isVideoReady() {
        // False until initAds has created the ad; after that it reflects rewardedAd.isReady().
        boolean isRewardedAdReady =  rewardedAd != null && rewardedAd.isReady();
        Log.d(TAG, "isVideoReady : " + isRewardedAdReady);

        return isRewardedAdReady;
    }

    @Override
    public void loadVideo() {
        Log.d(TAG, "loadVideo");

        if(rewardedAd != null) {
            rewardedAd.load();
        }
    }

    @Override
    public void showVideo(final String placement) {
        Log.d(TAG, "showVideo: " + placement);

        if(rewardedAd != null) {
            rewardedAd.show(placement);
        }
    }

    @Override
    public void showMediationDebugger() {
        Log.d(TAG, "showMediationDebugger");

        // The debugger is posted to the UI thread of the Cocos2d-x activity, so this method can be
        // called from a non-UI thread.
        Cocos2dxHelper.getActivity().runOnUiThread(() ->
                AppLovinSdk.getInstance(Cocos2dxHelper.getActivity()).showMediationDebugger());
    }

    public boolean isNeedLoadRewardedAd() {
        Log.d(TAG, "isNeedLoadRewardedAd " + needLoadRewardedAd);
        return needLoadRewardedAd;
    }

    /**
     * Stores the flag and then requests a load at once; the load does nothing if the ad has not
     * been created yet.
     */
    public void setNeedLoadRewardedAd(boolean needLoadRewardedAd) {
        Log.d(TAG, "setNeedLoadRewardedAd " + needLoadRewardedAd);
        this.needLoadRewardedAd = needLoadRewardedAd;

        // reload ad
        loadVideo();
    }

    public void onRewardedAdResult(int code) {
        Log.d(TAG, "onRewardedAdResult");

        onResult(AD_TYPE_REWARDED_AD, code, null, null);
    }

    /**
     * Only code reaches the native side, with an empty info string; type, placement and data are
     * only logged.
     */
    public void onResult(int type, int code, final String placement, final String data) {
        Log.d(TAG, "onResult: type=" + type + " code=" + code + " placement=" + placement + " data=" + data);

        PluginMgr.onAdsResult(code, "");
    }

    //------------------max事件--------------
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Collects the ad's unit id, network name, network placement, creative id and revenue into
        // a map, adding placement only when MAX reports one.
        Log.d(TAG, "onAdRevenuePaid");

        ad.getFormat();
        String adUnitId = ad.getAdUnitId();
        String networkName = ad.getNetworkName();
        String networkPlacement = ad.getNetworkPlacement();
        String placement = ad.getPlacement();
        ad.getWaterfall();
        String creativeId = ad.getCreativeId();
        double revenue = ad.getRevenue();

        Map params = new HashMap();
        params.put("ad_unit_identifier", adUnitId);
        params.put("network_name", networkName);
        params.put("network_placement", networkPlacement);
        params.put("creative_identifier", creativeId);
        params.put("revenue", revenue);

        if (placement != null) {
            params.put("placement", placement);
        }
    }

}
