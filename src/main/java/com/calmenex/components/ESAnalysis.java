/*
 * Keeps the current user id and writes each analytics event as one log line that carries it. init
 * and setUserId only change that id, so events logged before either carry uid=null.
 */
package com.calmenex.components;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app's own analytics sink. Each event is written to the log under the tag "ESAnalysis" with
 * its id, the current user id and its data as JSON, e.g. {@code 101 uid=null {"v1":"open_game"}}.
 */
public class ESAnalysis {
    public static final String TAG = "ESAnalysis";
    /**
     * Volatile so an id set on one thread shows in events logged from another.
     */
    private static volatile String sUserId;

    /**
     * @param userId the user id to start with, or null until the game sets one with setUserId
     */
    public static void init(Application application, String userId) {
        // The application is not used; only the id is kept.
        sUserId = userId;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    /**
     * A null map is written as no data. Keys must be strings; a null value is written as null.
     */
    public static void log(String eventId, Map data) {
        Log.i(TAG, eventId + " uid=" + sUserId + " " + (data == null ? new JSONObject() : new JSONObject(data)));
    }
}
