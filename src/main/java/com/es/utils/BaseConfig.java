/*
 * Holds process-wide settings as static fields: a fixed log tag, version and model numbers, plus
 * flags and strings that other code may assign at run time.
 */
package com.es.utils;

import android.util.Log;

public class BaseConfig {
    public final static boolean LOG_LINE_NUMBER = false;

    public static final String TAG = "calmenex";
    public static final int VERSION = 150;
    public static final int MODEL = 6;
    public static boolean DEV_BUILD;
    public static String SOURCE;
    public static String LANG;
    public static int MIN_LOG_LEVEL = Log.INFO;

    public static boolean IN_APP_BILLING = true;
}
