/*
 * Tests the device-facing calls the game reaches through JNIBridge. The install referrer arrives
 * as a system broadcast, is decoded, trimmed and stored, and getSource reads utm_source from it.
 * getMetaInfo gathers ids and device facts into one JSON object, but only after the asynchronous
 * prepareAdsID has finished, so meta() polls isAdsIDReady before reading. The app list reaches the
 * native side as a custom event, and SMS and e-mail open a sending app or fall back to a toast.
 */
package com.es.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralmedor.bingo.AppTest;

import java.util.Locale;

import org.cocos2dx.cpp.NativeCalls;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The game's calls for device facts, referrer and sharing. */
public class JNIBridgeTest extends AppTest {
    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Registers an installed package so lookups for it, such as the Play services check, find
        // it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** As the system delivers it: to the receiver the manifest names. */
    private void referrer(String value) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
        activity.getApplicationContext().sendBroadcast(intent);
        // Idling the main looper lets the broadcast reach its receiver before the test reads the
        // stored value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject meta() throws Exception {
        JNIBridge.prepareAdsID();
        // Waits at most 200 polls of 10 ms, about two seconds, for the ad id fetch to finish.
        for (int i = 0; i < 200 && !JNIBridge.isAdsIDReady(); i++) Thread.sleep(10);
        assertTrue(JNIBridge.isAdsIDReady());
        return new JSONObject(JNIBridge.getMetaInfo());
    }

    @Test
    public void installReferrerIsStoredAndParsed() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("calmenex_game_preference", 0);
        // The value arrives percent-encoded with surrounding spaces; it is decoded and trimmed
        // before being stored and returned.
        referrer(" utm_source%3Dgoogle%26utm_medium%3Dcpc%26x ");
        assertEquals("utm_source=google&utm_medium=cpc&x", JNIBridge.getReferrer());
        assertEquals("google", JNIBridge.getSource());
        assertEquals("utm_source=google&utm_medium=cpc&x", prefs.getString("calmenex_referrer", null));
        // With utm_source given twice, the later value fb is the source.
        referrer("utm_source=a%3Db&utm_source=fb");
        assertEquals("fb", JNIBridge.getSource());
        // A broadcast with no referrer removes the stored value, and the source becomes empty.
        referrer(null);
        assertEquals("", JNIBridge.getSource());
        assertFalse(prefs.contains("calmenex_referrer"));
    }

    @Test
    public void metaInfoFillsEveryKeyFromDevice() throws Exception {
        var r = activity.getContentResolver();
        // Play services installed, phone-state permission granted and an IMEI, network country and
        // manufacturer set, so every key has a source.
        install("com.google.android.gms");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei("35693803");
        shadowOf(tm).setNetworkCountryIso("us");
        ShadowBuild.setManufacturer("Amazon");
        Secure.putString(r, "advertising_id", "fire-1");
        Secure.putString(r, Secure.ANDROID_ID, "a1b2");
        JSONObject meta = meta();
        assertEquals("a1b2", meta.getString("android"));
        assertEquals("35693803", meta.getString("imei"));
        // duid and ads_id are not given by the test, so only their length is checked: 36, the
        // length of a UUID string.
        assertEquals(36, meta.getString("duid").length());
        assertEquals("Amazon " + Build.MODEL, meta.getString("model"));
        assertEquals("Bingo", meta.getString("appname"));
        assertEquals(36, meta.getString("ads_id").length());
        assertEquals("" + activity.getApplicationInfo().uid, meta.getString("app_id"));
        // fire_adsid is read from the advertising_id secure setting, but only with the
        // manufacturer set above; the next test gets an empty value without it.
        assertEquals("fire-1", meta.getString("fire_adsid"));
        assertEquals("", meta.getString("drmId"));
        JSONObject sys = meta.getJSONObject("sysinfo");
        assertEquals(Locale.getDefault() + " " + Build.VERSION.SDK_INT + " us " + Build.MODEL,
                sys.get("Locale") + " " + sys.get("SDK") + " " + sys.get("NetworkCountryIso") + " " + sys.get("MODEL"));
        assertEquals(Locale.getDefault().getCountry(), JNIBridge.getDefaultCountry());
        // Kept ids stay.
        assertEquals(meta.toString(), meta().toString());
    }

    @Test
    public void whatTheDeviceCannotGiveIsEmpty() throws Exception {
        var r = activity.getContentResolver();
        Secure.putString(r, "advertising_id", "fire-1");
        JSONObject meta = meta();
        // Without Play services, phone permission or that manufacturer, imei, ads_id and
        // fire_adsid are all empty even though advertising_id is set.
        assertEquals("", meta.getString("imei") + meta.getString("ads_id") + meta.getString("fire_adsid"));
        install("com.google.android.gms");
        ShadowBuild.setManufacturer("Amazon");
        // Limited ad tracking, in the secure setting and in AdvertisingIdClient, empties both ad
        // ids.
        Secure.putInt(r, "limit_ad_tracking", 1);
        AdvertisingIdClient.limitAdTracking = true;
        try {
            meta = meta();
        } finally {
            // limitAdTracking is static, so it is reset in finally to keep it from leaking into
            // later tests.
            AdvertisingIdClient.limitAdTracking = false;
        }
        assertEquals("", meta.getString("ads_id") + meta.getString("fire_adsid"));
    }

    @Test
    public void appListReachesNativeSide() {
        install("com.example.other");
        JNIBridge.getAppList();
        idle();
        String[] call = NativeCalls.last("dispatchCustomEvent");
        assertEquals("getAppList", call[0]);
        // The list is a JSON array that must include both the installed package and the app's own
        // package.
        assertTrue(call[1], call[1].matches("\\[.*\"com.example.other\".*") && call[1].contains("\"com.ralmedor.bingo\""));
    }

    @Test
    public void smsAndEmailStartIntentsElseToast() {
        JNIBridge.sendSMS("join me");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS intent is SENDTO with a bare smsto: address and the text in sms_body.
        assertEquals(Intent.ACTION_SENDTO + " smsto: join me", sms.getAction() + " " + sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        JNIBridge.sendEmail("a@b.c", "Hi", "Body");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822 Hi", mail.getType() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Makes startActivity fail when no activity handles the intent, so both sends fall back to
        // their toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        JNIBridge.sendSMS("join me");
        idle();
        assertEquals("There is no message app.", ShadowToast.getTextOfLatestToast());
        JNIBridge.sendEmail("a@b.c", "Hi", "Body");
        idle();
        assertEquals("There is no email app.", ShadowToast.getTextOfLatestToast());
    }
}
