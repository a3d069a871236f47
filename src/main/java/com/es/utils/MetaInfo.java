/*
 * Answers the game's questions about the device and app, reading everything from the application
 * that PackageReflection holds. Most getters read system settings or services directly and return
 * "" where the value is missing. Two keep state: getUUID creates a random id once and stores it in
 * the game's preferences, and prepareAdsID fills the advertising id on a worker thread, with
 * getAdsID and isAdsIDReady reading the result. getAppList hands its result to the game on the GL
 * thread rather than returning it.
 */
package com.es.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.es.analytis.CustomInstallReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;

import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts for the game, read from the application set in PackageReflection. What the
 * device cannot give is "".
 */
public class MetaInfo {
    /**
     * Preference key for the stored random id; changing it makes every install produce a new id.
     */
    private static final String KEY_UUID = "calmenex_duid";
    /**
     * The scheme id passed to MediaDrm by getDRMId, both to check support and to open the session.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * Volatile because the worker thread in prepareAdsID writes these fields and game threads read
     * them.
     */
    private static volatile String adsId = "";
    private static volatile boolean adsIdReady;

    private static Application app() {
        return PackageReflection.getApplication();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Needs READ_PHONE_STATE, which this app does not ask for, and from Android 10 a privileged
     * permission, so it is usually "".
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI() {
        // Checked first so the usual no-permission case returns without touching TelephonyManager.
        if (ContextCompat.checkSelfPermission(app(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from O (API 26); earlier releases use getDeviceId. A null result
            // becomes "".
            return orEmpty(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidID() {
        return orEmpty(Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * A random id made on first use and kept in the game's preferences until the app data is
     * cleared.
     */
    public static String getUUID() {
        // The preferences are fetched outside the lock; the lock makes read-then-create atomic, so
        // two threads calling at once get the same id instead of each writing its own.
        SharedPreferences preferences = app().getSharedPreferences(CustomInstallReceiver.KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);
        synchronized (MetaInfo.class) {
            String uuid = preferences.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                preferences.edit().putString(KEY_UUID, uuid).commit();
            }
            return uuid;
        }
    }

    public static String getSystemLocale() {
        return Locale.getDefault().toString();
    }

    public static String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getSystemNetCountryIso() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the device has no telephony service or reports no network country.
        return tm == null ? "" : orEmpty(tm.getNetworkCountryIso());
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppName() {
        return app().getApplicationInfo().loadLabel(app().getPackageManager()).toString();
    }

    public static String getPackageName() {
        return app().getPackageName();
    }

    /**
     * The app's id on this device: the user id Android gave it at install.
     */
    public static String getAppID() {
        // The uid as decimal text, e.g. uid 10123 gives "10123".
        return String.valueOf(app().getApplicationInfo().uid);
    }

    /**
     * The Google advertising id once prepareAdsID has fetched it, else "".
     */
    public static String getAdsID() {
        return adsId;
    }

    /**
     * True once the fetch started by the last prepareAdsID has ended, with or without an id.
     */
    public static boolean isAdsIDReady() {
        return adsIdReady;
    }

    /**
     * Fetches the advertising id on a background thread, as Play services requires. Without Play
     * services, or when the user limits ad tracking, the id is "".
     */
    public static void prepareAdsID() {
        // Reset before the worker starts, so isAdsIDReady reports false until this fetch ends.
        adsIdReady = false;
        // The context is read on the calling thread and captured for the worker.
        final Context context = app();
        new Thread(() -> {
            String id = "";
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // With tracking limited the id stays "", even though Play services returned one.
                if (!info.isLimitAdTrackingEnabled()) {
                    id = orEmpty(info.getId());
                }
            } catch (Exception e) {
                // Any failure, such as Play services being missing, still ends with ready set and
                // an empty id.
                LogUtils.w(e, "Failed to get advertising id");
            }
            // adsId is written before the volatile adsIdReady, so a reader that sees ready true
            // also sees the new id.
            adsId = id;
            adsIdReady = true;
        }, "AdsID").start();
    }

    /**
     * Amazon Fire devices keep their advertising id in the secure settings; "" elsewhere or when
     * the user limits ad tracking.
     */
    public static String getAmazonFireId() {
        // Exact, case-sensitive match on the manufacturer string.
        if (!"Amazon".equals(Build.MANUFACTURER)) {
            return "";
        }
        // A missing setting reads as 0, meaning not limited.
        if (Settings.Secure.getInt(app().getContentResolver(), "limit_ad_tracking", 0) != 0) {
            return "";
        }
        return orEmpty(Settings.Secure.getString(app().getContentResolver(), "advertising_id"));
    }

    /**
     * The MD5 of the Widevine device unique id, or "" without Widevine.
     */
    @SuppressWarnings("deprecation")
    public static String getDRMId() {
        MediaDrm drm = null;
        try {
            // Checked first so unsupported devices return without constructing a MediaDrm, whose
            // constructor throws for an unsupported scheme.
            if (!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) {
                return "";
            }
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // The raw id is hashed before it is returned, giving 32 lowercase hex digits.
            return id == null || id.length == 0 ? "" : IOUtils.md5(id);
        } catch (Exception e) {
            LogUtils.w(e, "Failed to get DRM id");
            return "";
        } finally {
            // Released in finally so the DRM session is freed on every path; drm stays null when
            // Widevine is unsupported or the constructor threw.
            if (drm != null) {
                drm.release();
            }
        }
    }

    /**
     * Sends the package names of the installed apps, as a JSON array, to the game as the custom
     * event "getAppList" on the GL thread.
     */
    public static void getAppList() {
        JSONArray names = new JSONArray();
        // Flag 0 asks for no extra metadata; from Android 11 the list holds only packages this app
        // is allowed to see.
        for (ApplicationInfo info : app().getPackageManager().getInstalledApplications(0)) {
            names.put(info.packageName);
        }
        // The JSON text is built on the calling thread and only the finished string is handed to
        // the GL thread.
        final String value = names.toString();
        Cocos2dxHelper.runOnGLThread(() -> JNIBridge.dispatchCustomEvent("getAppList", value));
    }
}
