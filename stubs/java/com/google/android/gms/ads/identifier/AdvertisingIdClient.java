/*
 * Stand-in for Google Play services' AdvertisingIdClient: the device's advertising id, which only
 * an installed Play services package can give, asked for off the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    /** The user's "opt out of ads personalisation" setting; off unless a test sets it. */
    public static volatile boolean limitAdTracking;
    private static String deviceId;

    /**
     * Throws IllegalStateException on the main thread and IOException when Play services is not
     * installed; else the id made for this device on first use and kept after.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services not available");
        }
        synchronized (AdvertisingIdClient.class) {
            if (deviceId == null) {
                // A random id kept only in memory, so each process start gets a new one; the real
                // id comes from Play services and lasts across restarts.
                deviceId = UUID.randomUUID().toString();
            }
            return new Info(deviceId, limitAdTracking);
        }
    }

    public static class Info {
        private final String id;
        private final boolean limited;

        public Info(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limited;
        }
    }
}
