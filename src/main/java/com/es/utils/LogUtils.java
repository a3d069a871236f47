/*
 * Routes info, warning and error messages through one private method that filters them by level,
 * optionally prefixes the caller's location and appends any throwable's stack trace before writing
 * to Android's log.
 */
package com.es.utils;

import android.util.Log;

/**
 * Logs under BaseConfig.TAG. Messages below BaseConfig.MIN_LOG_LEVEL are dropped, and with
 * BaseConfig.LOG_LINE_NUMBER each message starts with the caller's "File.java:line".
 */
public class LogUtils {
    public static void i(String message) {
        log(Log.INFO, null, message);
    }

    public static void w(Throwable tr, String message) {
        log(Log.WARN, tr, message);
    }

    public static void e(Throwable tr, String message) {
        log(Log.ERROR, tr, message);
    }

    private static void log(int level, Throwable tr, String message) {
        // Android levels rise with severity (INFO 4, WARN 5, ERROR 6), so a minimum of WARN drops
        // i and keeps w and e.
        if (level < BaseConfig.MIN_LOG_LEVEL) {
            return;
        }
        if (BaseConfig.LOG_LINE_NUMBER) {
            // [0] is this method, [1] is i, w or e, [2] is their caller.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            // Being private, log is only reached through i, w or e, which keeps the fixed frame
            // index pointing at their caller.
            message = caller.getFileName() + ":" + caller.getLineNumber() + " " + message;
        }
        if (tr != null) {
            // The stack trace goes into the same message, so it is written as one entry with the
            // same tag and level.
            message += '\n' + Log.getStackTraceString(tr);
        }
        Log.println(level, BaseConfig.TAG, message);
    }
}
