/*
 * Stand-in for AppLovin MAX's rewarded ad, one per ad unit. A load fills unless the ad unit id is
 * empty or a test turned fill off; results reach the listeners on the main looper.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    /** Whether loads find an ad; a test turns it off to act as "no fill". */
    public static boolean fill = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;
    /** Loads asked for and the placement of the last ad shown. */
    public int loads;
    public String lastPlacement;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The activity argument is ignored here; instances are shared by ad unit id alone.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        loads++;
        String failure = adUnitId.isEmpty() ? "Invalid ad unit id" : fill ? null : "No fill";
        handler.post(() -> {
            if (failure != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(failure));
            } else {
                ready = true;
                listener.onAdLoaded(new MaxAd(adUnitId, null));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** A loaded ad is used up: it is displayed, rewards the user, pays revenue and is closed. */
    public void showAd(String placement) {
        MaxAd ad = new MaxAd(adUnitId, placement);
        if (!ready) {
            handler.post(() -> listener.onAdDisplayFailed(ad, new MaxError("Ad not ready")));
            return;
        }
        ready = false;
        lastPlacement = placement;
        // All callbacks arrive together in one main-looper message, with no playback in between;
        // with the real SDK they follow the user watching and closing the ad.
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            listener.onUserRewarded(ad, new MaxReward("", 0));
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            listener.onAdHidden(ad);
        });
    }
}
