/*
 * Sends app messages to the shared log at info level through LogUtils.
 */
package com.calmenex.components;

import com.es.utils.LogUtils;

public final class AppLog {
    private AppLog() {}

    public static void log(String message) {
        LogUtils.i(message);
    }
}
