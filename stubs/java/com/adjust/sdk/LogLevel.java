/*
 * Stand-in for the Adjust SDK's LogLevel: the least android.util.Log priority the SDK writes.
 */
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
    /**
     * Only ERROR here; the real LogLevel has more levels.
     */
    ERROR(Log.ERROR);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
