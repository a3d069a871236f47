/*
 * Stand-in for Firebase Analytics: checks each event name as the real service does and keeps the
 * accepted events in order (readable by tests) instead of uploading them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /** Accepted events, oldest first: each entry is the event name and its parameters. */
    public static final List<Pair<String, Bundle>> logged = Collections.synchronizedList(new ArrayList<>());

    public static class Param {
        public static final String CHARACTER = "character";
        public static final String LEVEL = "level";
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String LOGIN = "login";
    }

    /** The context is needed only for the first call, which throws NullPointerException without one. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            Objects.requireNonNull(context, "context");
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Names must be 1 to 40 letters, digits or underscores starting with a letter, and must not use
     * a reserved prefix; other names are dropped with an error in the log.
     */
    public void logEvent(String name, Bundle params) {
        // Only the pattern and the prefixes are checked here; Firebase also drops reserved event
        // names such as first_open or session_start, which this stub accepts.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")
                || name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            Log.e("FA", "Invalid event name, event dropped: " + name);
            return;
        }
        logged.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
    }
}
