/*
 * Stand-in for the Adjust SDK's entry point: started once with a config, it keeps the tracked
 * events (each with the session callback parameters it was sent with) and the session state,
 * readable by tests, instead of sending them.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
    private static final String TAG = "Adjust";

    /** The config from onCreate; null until then, and events are dropped while it is. */
    public static AdjustConfig config;
    /** Tracked events, oldest first. */
    public static final List<AdjustEvent> tracked = Collections.synchronizedList(new ArrayList<>());
    /** Parameters added to every event tracked after them. */
    public static final Map<String, String> sessionCallbackParameters = Collections.synchronizedMap(new LinkedHashMap<>());
    /** True between onResume and onPause. */
    public static boolean resumed;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            log(Log.WARN, "Adjust already initialized");
            return;
        }
        if (adjustConfig == null || adjustConfig.appToken == null || adjustConfig.appToken.isEmpty()) {
            log(Log.ERROR, "Missing app token");
            return;
        }
        config = adjustConfig;
    }

    /**
     * Only sets the flag here, while the real SDK's onResume also starts or continues session
     * tracking.
     */
    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    /**
     * Here the parameters reach only events tracked later, while the real SDK also sends session
     * callback parameters with sessions.
     */
    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    /** Drops the event before onCreate or without a token; otherwise adds the session parameters it lacks. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            log(Log.ERROR, "Adjust not initialized correctly");
            return;
        }
        if (event == null || event.eventToken == null || event.eventToken.isEmpty()) {
            log(Log.ERROR, "Missing event token");
            return;
        }
        synchronized (sessionCallbackParameters) {
            for (Map.Entry<String, String> entry : sessionCallbackParameters.entrySet()) {
                event.callbackParameters.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        tracked.add(event);
        log(Log.INFO, "Event tracked: " + event.eventToken);
    }

    private static void log(int priority, String message) {
        if (config == null || config.logLevel == null || priority >= config.logLevel.priority) {
            Log.println(priority, TAG, message);
        }
    }
}
