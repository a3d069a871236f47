/*
 * Robolectric tests of PluginMgr's analytics routing, checked against fake SDK classes that record
 * what they receive: Firebase events, Adjust events, AWS Mobile Analytics events, the ESAnalysis
 * log lines and Crashlytics state. Each lookup helper returns the last match for a name, or null
 * when that sink never received it, so a null means the event was not routed there. Most checks
 * idle the main looper first so that posted work has run.
 */
package com.es.analytis;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.calmenex.components.ESAnalysis;
import com.es.utils.JNIBridge;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.ralmedor.bingo.AppTest;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PluginMgrTest extends AppTest {

    /**
     * Iterates a copy of the recorded list; the last bundle logged under the name wins.
     */
    public static Bundle firebase(String name) {
        Bundle found = null;
        for (Pair<String, Bundle> e : new ArrayList<>(FirebaseAnalytics.logged)) {
            if (e.first.equals(name)) found = e.second;
        }
        return found;
    }

    /**
     * Returns the callback parameters of the last event tracked with the token.
     */
    public static Map<String, String> adjust(String token) {
        Map<String, String> found = null;
        for (AdjustEvent e : new ArrayList<>(Adjust.tracked)) {
            if (e.eventToken.equals(token)) found = e.callbackParameters;
        }
        return found;
    }

    /**
     * Matches the id followed by a space, so E20 would not match E201's line; the last line wins.
     */
    private static String es(String id) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ESAnalysis.TAG)) {
            if (item.msg.startsWith(id + " ")) found = item.msg;
        }
        return found;
    }

    /**
     * Uses the same application and identity-pool names the plugin initializes with, so the events
     * it recorded are visible here.
     */
    private MobileAnalyticsManager manager() throws Exception {
        return MobileAnalyticsManager.getOrCreateInstance(activity, "bingo-analytics", "bingo-identity-pool");
    }

    private EventClient aws() throws Exception {
        return manager().getEventClient();
    }

    /**
     * Searches submitted events before pending ones and returns the first match.
     */
    private AnalyticsEvent awsEvent(String type) throws Exception {
        List<AnalyticsEvent> all = new ArrayList<>(aws().submitted);
        all.addAll(aws().pending);
        for (AnalyticsEvent e : all) {
            if (e.eventType.equals(type)) return e;
        }
        return null;
    }

    @Test
    public void logEvent2ReachesExactlyTheFlaggedSinks() throws Exception {
        // Flags form a bitmask: 1 sends to AWS, 2 to ESAnalysis, 4 to Firebase; 5 selects AWS and
        // Firebase, 31 sets every bit.
        for (int flags : new int[]{1, 2, 4, 8, 16, 5, 31}) {
            String id = "E" + flags;
            PluginMgr.logEvent2(id, "{\"k\":\"v\"}", flags);
            idle();
            AnalyticsEvent event = awsEvent(id);
            assertEquals(id, (flags & 1) != 0, event != null);
            assertEquals(id, (flags & 2) != 0, es(id) != null);
            assertEquals(id, (flags & 4) != 0, firebase(id) != null);
            if (flags == 31) {
                // AWS keeps the whole JSON as one attribute named by the event id, while Firebase
                // gets each key as its own bundle entry.
                assertEquals("{\"k\":\"v\"}", event.attributes.get(id));
                assertTrue(es(id).endsWith("{\"k\":\"v\"}"));
                assertEquals("v", firebase(id).getString("k"));
            }
        }
        // Malformed JSON fails before any sink is reached.
        assertThrows(JsonSyntaxException.class, () -> PluginMgr.logEvent2("Ebad", "{oops", 31));
        idle();
        assertNull(awsEvent("Ebad"));
        assertNull(es("Ebad"));
        assertNull(firebase("Ebad"));
    }

    @Test
    public void esEventsCarryTheUserIdAndBadJsonIsDropped() {
        // ESLogEvent logs synchronously, so no idle is needed before checking.
        PluginMgr.ESSetAnalysisUserId("u7");
        PluginMgr.ESLogEvent("E201", "{\"s\":\"x\"}");
        assertEquals("E201 uid=u7 {\"s\":\"x\"}", es("E201"));

        // Malformed JSON here is dropped with no exception and no log line, unlike logEvent2.
        PluginMgr.ESLogEvent("E202", "{oops");
        assertNull(es("E202"));
    }

    @Test
    public void awsGlobalAttributesApplyToLaterEventsAndPauseSubmits() throws Exception {
        PluginMgr.logEvent("E401");
        // Set between E401 and E402, so the global attribute appears only on events logged after
        // it.
        PluginMgr.setPluginParam("g", "1");
        PluginMgr.logEventTransMap("E402", "{\"a\":\"b\"}");
        // Malformed JSON drops the event without throwing.
        PluginMgr.logEventTransMap("E403", "{oops");
        idle();
        assertFalse(awsEvent("E401").attributes.containsKey("g"));
        assertEquals("1", awsEvent("E402").attributes.get("g"));
        assertEquals("b", awsEvent("E402").attributes.get("a"));
        assertNull(awsEvent("E403"));
        // Logged events stay pending until submitEvents moves them to submitted.
        assertTrue(aws().pending.contains(awsEvent("E402")));

        PluginMgr.submitEvents();
        idle();
        assertTrue(aws().pending.isEmpty());
        assertTrue(aws().submitted.contains(awsEvent("E402")));

        PluginMgr.logEvent("E404");
        idle();
        // Pausing the activity pauses the AWS session and submits pending events; resuming
        // unpauses it.
        controller.pause();
        assertTrue(manager().getSessionClient().paused);
        assertTrue(aws().submitted.contains(awsEvent("E404")));
        controller.resume();
        assertFalse(manager().getSessionClient().paused);
    }

    @Test
    public void adjustTracksOnlyEventsWithATokenAndPrefersTheFilesDirCopy() throws Exception {
        Adjust.tracked.clear();
        // T0I has a built-in token, t0itok, and is tracked with the JSON as callback parameters;
        // E501 has none and is skipped.
        PluginMgr.adjustLogEvent("T0I", "{\"value\":\"x\"}");
        PluginMgr.adjustLogEvent("E501", "{}");
        assertEquals(1, Adjust.tracked.size());
        assertEquals("x", adjust("t0itok").get("value"));

        // A token table under filesDir/src/adjust.json, keyed by package name and then event id,
        // replaces the built-in one when initAdjustToken reloads: E501 now maps to filetok and T0I
        // has no token.
        File file = new File(activity.getFilesDir(), "src/adjust.json");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"com.ralmedor.bingo\":{\"E501\":\"filetok\"}}");
        }
        try {
            PluginMgr.initAdjustToken();
            Adjust.tracked.clear();
            PluginMgr.adjustLogEvent("T0I", "{}");
            PluginMgr.adjustLogEvent("E501", "{}");
            assertEquals(1, Adjust.tracked.size());
            assertNotNull(adjust("filetok"));
        } finally {
            file.delete();
            // Deleting the file and reloading restores the built-in table for later tests.
            PluginMgr.initAdjustToken();
        }
    }

    @Test
    public void levelUpNeedsAWholeLevel() {
        FirebaseAnalytics.logged.clear();
        // T0B also logs Firebase's level_up when A is a whole number: level 12 and character u1,
        // while the raw event keeps A as the string "12".
        PluginMgr.holaLogEvent("T0B", "{\"U\":\"u1\",\"A\":12}");
        Bundle levelUp = firebase(FirebaseAnalytics.Event.LEVEL_UP);
        assertEquals(12L, levelUp.getLong(FirebaseAnalytics.Param.LEVEL));
        assertEquals("u1", levelUp.getString(FirebaseAnalytics.Param.CHARACTER));
        assertEquals("12", firebase("T0B").getString("A"));

        FirebaseAnalytics.logged.clear();
        // A level of 12.5 throws NumberFormatException, and the raw T0B event is not logged
        // either.
        assertThrows(NumberFormatException.class, () -> PluginMgr.holaLogEvent("T0B", "{\"U\":\"u1\",\"A\":12.5}"));
        assertNull(firebase("T0B"));
    }

    @Test
    public void loginLogsT05AndTheMethodForFacebookAndGuest() {
        // Each case lists token, expected T, expected A and expected method: a non-empty token
        // gives T "0", A the token and facebook; an empty one gives T "1", A "0" and guest.
        String[][] cases = {{"tok", "0", "tok", "facebook"}, {"", "1", "0", "guest"}};
        for (String[] c : cases) {
            FirebaseAnalytics.logged.clear();
            Adjust.tracked.clear();
            PluginMgr.holaLoginEvent("u1", c[0], "1");
            Bundle t05 = firebase("T05");
            assertEquals("u1", t05.getString("U"));
            assertEquals(c[1], t05.getString("T"));
            assertEquals(c[2], t05.getString("A"));
            // The same T and A go to Adjust as callback parameters of the t05tok event.
            assertEquals(c[1], adjust("t05tok").get("T"));
            assertEquals(c[2], adjust("t05tok").get("A"));
            assertEquals(c[3], firebase(FirebaseAnalytics.Event.LOGIN).getString(FirebaseAnalytics.Param.METHOD));
        }
    }

    @Test
    public void gameCallsReachCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Native-side calls reach Crashlytics as a log line, a custom key and, through
        // initBillingMgr, the user id.
        JNIBridge.firebaseLogEvent("crash line");
        JNIBridge.firebaseCustomEvent("stage", "3");
        JNIBridge.initBillingMgr("user9");
        idle();
        assertEquals("crash line", crashlytics.logLines.peekLast());
        assertEquals("3", crashlytics.customKeys.get("stage"));
        assertEquals("user9", crashlytics.userId);
    }
}
