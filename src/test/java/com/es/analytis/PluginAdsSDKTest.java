/*
 * Robolectric tests of the rewarded-video flow through PluginMgr, run against a fake MaxRewardedAd
 * whose fill flag decides whether loads succeed and whose counters record loads and placements.
 * Results reach the game as nativeOnAdmobResult calls recorded by NativeCalls, which codes()
 * reduces to their first argument. idle and idleFor advance the main looper so posted callbacks
 * and retry timers run. Each test turns fill and the load switch back on before it ends, so the
 * next test finds an ad loaded.
 */
package com.es.analytis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState;
import com.applovin.sdk.AppLovinUserService;
import com.ralmedor.bingo.AppActivity;
import com.ralmedor.bingo.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.NativeCalls;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rewarded video as the game drives it through PluginMgr. Every test leaves an ad loaded. */
public class PluginAdsSDKTest extends AppTest {
    /**
     * Fetched with the unit id the plugin loads, so its load count and last placement reflect what
     * the plugin did.
     */
    private final MaxRewardedAd ad = MaxRewardedAd.getInstance("bingo_rewarded", null);
    /**
     * The cast gives access to setNeedLoadRewardedAd, which the PluginAdsSDK type does not offer.
     */
    private final PluginAdsSDKImpl impl = (PluginAdsSDKImpl) PluginAdsSDK.getInstance();

    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (String[] call : NativeCalls.all()) {
            // call[0] is the native method name and call[1] its first argument, the result code.
            if (call[0].equals("nativeOnAdmobResult")) codes.add(call[1]);
        }
        return codes;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Uses up the loaded ad while nothing fills, then starts the app again. */
    private void restartWithNoAd() {
        // Showing with fill off consumes the loaded ad and makes the reload fail; fill is turned
        // back on before the restart so the new activity's first load succeeds.
        MaxRewardedAd.fill = false;
        PluginMgr.showVideo("used");
        idle();
        MaxRewardedAd.fill = true;
        controller.pause().stop().destroy();
        // Cleared after the old activity is gone, so the checks see only calls from the new start.
        NativeCalls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void startLoadsAdWhichShowsRewardsAndLoadsNext() {
        restartWithNoAd();
        assertEquals("max", AppLovinSdk.mediationProvider);
        // A fresh start reports 10 with an empty second argument once its first ad has loaded.
        assertArrayEquals(new String[]{"10", ""}, NativeCalls.last("nativeOnAdmobResult"));
        assertTrue(PluginMgr.isVideoReady());

        NativeCalls.clear();
        PluginMgr.showVideo("bonus");
        idle();
        assertEquals("bonus", ad.lastPlacement);
        // The show sends 1, 3 and 2 in that order, then 10 when the next ad has loaded in its
        // place.
        assertEquals(Arrays.asList("1", "3", "2", "10"), codes());
        assertTrue(PluginMgr.isVideoReady());
    }

    @Test
    public void consentDialogIsClosedBeforeAdsLoad() {
        // Counted from the starting value because the counter is static and shared across tests.
        int shown = AppLovinUserService.consentDialogsShown;
        // With consent applying, the start shows the consent dialog and holds off loading until it
        // closes.
        AppLovinSdk.consentDialogState = ConsentDialogState.APPLIES;
        try {
            restartWithNoAd();
            assertEquals(shown + 1, AppLovinUserService.consentDialogsShown);
            assertFalse(PluginMgr.isVideoReady());
            // No codes while the dialog is open, because nothing has been loaded.
            assertTrue(codes().isEmpty());
        } finally {
            AppLovinSdk.consentDialogState = ConsentDialogState.UNKNOWN;
            AppLovinUserService.dismissConsentDialogs();
        }
        idle();
        // Closing the dialog lets the held-back load run on the next idle, giving a single 10.
        assertEquals(Arrays.asList("10"), codes());
        assertTrue(PluginMgr.isVideoReady());
    }

    @Test
    public void failedLoadSends11AndRetriesWithCappedBackOff() {
        MaxRewardedAd.fill = false;
        try {
            PluginMgr.showVideo("x");
            idle();
            // Retry delays double from 2 s and stop growing at 64 s: 2, 4, 8, 16, 32, 64, 64.
            for (int seconds : new int[]{2, 4, 8, 16, 32, 64, 64}) {
                int loads = ad.loads;
                // One millisecond short of each delay no new load has started; the last
                // millisecond triggers it.
                idleFor(seconds * 1000L - 1);
                assertEquals(loads, ad.loads);
                idleFor(1);
                assertEquals(loads + 1, ad.loads);
            }
            // Eight failures send 11: the load after the show plus the seven timed retries.
            assertEquals(8, Collections.frequency(codes(), "11"));
        } finally {
            MaxRewardedAd.fill = true;
        }
        // With fill back on, the next retry, due after another 64 s, succeeds and leaves an ad
        // loaded.
        idleFor(64000);
        assertTrue(PluginMgr.isVideoReady());
    }

    @Test
    public void vetoStopsLoadsAndRetriesAndShowWithoutAdDoesNothing() {
        MaxRewardedAd.fill = false;
        // Leaves a failed load with a retry pending.
        PluginMgr.showVideo("x");
        idle();
        MaxRewardedAd.fill = true;
        int loads = ad.loads;
        impl.setNeedLoadRewardedAd(false);
        try {
            NativeCalls.clear();
            // Passing the 2 s retry delay with loading switched off starts no load, so the switch
            // also stops the pending retry.
            idleFor(2000);
            PluginMgr.loadVideo();
            // Showing with no ad loaded sends no result code.
            PluginMgr.showVideo("y");
            idle();
            assertEquals(loads, ad.loads);
            assertFalse(PluginMgr.isVideoReady());
            assertTrue(codes().isEmpty());
        } finally {
            impl.setNeedLoadRewardedAd(true);
        }
        // Once loading is allowed again, loadVideo produces exactly one load, reported as 10.
        PluginMgr.loadVideo();
        idle();
        assertEquals(loads + 1, ad.loads);
        assertEquals(Arrays.asList("10"), codes());
        assertTrue(PluginMgr.isVideoReady());
    }

    @Test
    public void mediationDebuggerReachesSdk() {
        // Counted from the starting value because the counter is static.
        int shown = AppLovinSdk.debuggerShown;
        PluginMgr.showMediationDebugger();
        idle();
        assertEquals(shown + 1, AppLovinSdk.debuggerShown);
    }
}
