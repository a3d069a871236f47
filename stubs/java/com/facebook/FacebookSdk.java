/*
 * Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk): remembers that it was
 * initialized and whether app events may be logged automatically.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;
    private static boolean autoLogAppEvents = true;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEvents = flag;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEvents;
    }
}
