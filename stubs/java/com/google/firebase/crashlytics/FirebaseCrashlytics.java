/*
 * Stand-in for Firebase Crashlytics: keeps the user id, custom keys and log lines that would go
 * with the next crash report (readable by tests), within the real service's limits.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final int MAX_KEYS = 64;
    private static final int MAX_VALUE = 1024;
    private static final int MAX_LOG_BYTES = 64 * 1024;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public String userId;
    public final Map<String, String> customKeys = new LinkedHashMap<>();
    /** The log, oldest line first; the oldest lines go once it is over 64 KB. */
    public final Deque<String> logLines = new ArrayDeque<>();
    private int logBytes;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        userId = cut(identifier);
    }

    /** A new key beyond the 64th is ignored; an existing key is replaced. */
    public synchronized void setCustomKey(String key, String value) {
        if (customKeys.containsKey(key) || customKeys.size() < MAX_KEYS) {
            customKeys.put(cut(key), cut(value));
        }
    }

    public synchronized void log(String message) {
        String line = String.valueOf(message);
        logLines.addLast(line);
        // The length is counted in chars, not the bytes Crashlytics caps at 64 KB, so non-ASCII
        // lines keep more here.
        logBytes += line.length();
        while (logBytes > MAX_LOG_BYTES) {
            logBytes -= logLines.removeFirst().length();
        }
    }

    private static String cut(String s) {
        return s != null && s.length() > MAX_VALUE ? s.substring(0, MAX_VALUE) : s;
    }
}
