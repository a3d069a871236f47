/*
 * Gathers static operations that forward to Java helpers: the login singletons, MetaInfo device
 * data, install-referrer lookups, BillingManager purchases, NetworkService, Firebase Crashlytics
 * and Android intents for SMS and email. The declared native methods run the other way and pass
 * login, purchase, price, network, ad and key-value results into native code. Calls that need an
 * activity or context fetch it from Cocos2dxHelper or Cocos2dxActivity at call time, so they
 * depend on the game activity existing then.
 */
package com.es.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.es.analytis.CustomInstallReceiver;
import com.es.billing.BillingManager;
import com.es.login.LoginHuawei;
import com.es.login.LoginLine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class JNIBridge {
    public static void huaweiLogin() {
        LoginHuawei.getInstance().login();
    }

    public static void lineLogin() {
        LoginLine.getInstance().login();
    }

    /**
     * These natives are implemented in native code; Java passes a login outcome through them, an
     * email on success or a reason on failure.
     */
    public static native void nativeHuaweiLoginSuccess(String email);
    public static native void nativeHuaweiLoginFailed(String reason);
    public static native void nativeLineLoginSuccess(String email);
    public static native void nativeLineLoginFailed(String reason);

    /**
     * Builds a two-level map of device and app identifiers with a nested "sysinfo" map, then
     * converts it with Gson into one JSON object string, for example
     * {"android":...,"sysinfo":{"Locale":...,"SDK":...}}. HashMap gives no fixed key order.
     */
    public static String getMetaInfo() {
        Map<String, Object> sysinfo = new HashMap<>();
        sysinfo.put("Locale", MetaInfo.getSystemLocale());
        sysinfo.put("SDK", MetaInfo.getSystemVersion());
        sysinfo.put("NetworkCountryIso", MetaInfo.getSystemNetCountryIso());
        sysinfo.put("MODEL", MetaInfo.getSystemModel());
        final Map<String, Object> meta = new HashMap<>();
        meta.put("android", MetaInfo.getAndroidID());
        meta.put("imei", MetaInfo.getIMEI());
        meta.put("duid", MetaInfo.getUUID());
        meta.put("model", MetaInfo.getModel());
        meta.put("appname", MetaInfo.getAppName());
        meta.put("packagename", MetaInfo.getPackageName());
        meta.put("ads_id", MetaInfo.getAdsID());
        meta.put("sysinfo", sysinfo);
        meta.put("app_id",MetaInfo.getAppID());
        meta.put("fire_adsid", MetaInfo.getAmazonFireId());
        meta.put("drmId", MetaInfo.getDRMId());
        return new Gson().toJson(meta);
    }

    public static String getReferrer() {
        return CustomInstallReceiver.getReferrer(Cocos2dxActivity.getContext());
    }

    public static boolean isAdsIDReady() {
        return MetaInfo.isAdsIDReady();
    }

    public static void prepareAdsID() {
        MetaInfo.prepareAdsID();
    }

    public static String getSource() {
        // Reads the "utm_source" parameter of the install referrer, with an empty fallback when it
        // is absent.
        return CustomInstallReceiver.getReferrerValue(Cocos2dxActivity.getContext(), "utm_source", "");
    }

    /**
     * Starts BillingManager with the game context and sets the Crashlytics user id, so later crash
     * reports carry this user id.
     */
    public static void initBillingMgr(String userId) {
        BillingManager.getInstance().init(Cocos2dxActivity.getContext());
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public static void buyProductWithId(String productId, String token) {
        BillingManager.getInstance().buyItem(Cocos2dxHelper.getActivity(), productId, token);
    }

    public static void verifyOver(String jsonData) {
        BillingManager.getInstance().verifyOver(jsonData);
    }

    public static boolean checkUnverifiedPurchase(String userId) {
        return BillingManager.getInstance().checkUnverifiedPurchase(userId);
    }

    public static void getLocalePrice(String categoryName, String[] idList) {
        BillingManager.getInstance().getLocalePrice(categoryName, idList);
    }

    public static void getAppList() {
        MetaInfo.getAppList();
    }

    public static int initNetwork(String host, int port) {
        return NetworkService.initNetwork();
    }

    public static String getDefaultCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * ACTION_SENDTO with a bare "smsto:" address opens an SMS composer that has no recipient
     * filled in; the text goes in the "sms_body" extra.
     */
    public static void sendSMS(String message) {
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        final Activity activity = Cocos2dxHelper.getActivity();
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown through runOnUiThread because a Toast must be made on the UI thread, and this
            // method may run on another thread.
            activity.runOnUiThread(() -> Toast.makeText(Cocos2dxHelper.getActivity(), "There is no message app.", Toast.LENGTH_LONG).show());
        } catch (NullPointerException e) {
            // A null activity fails at startActivity with NullPointerException, which is only
            // logged, so nothing is shown.
            Log.e("NetworkService",e.toString());
        }
    }

    /**
     * Fills the recipient list with the one given address plus subject and body extras. Error
     * handling follows sendSMS: a toast when no app can handle the intent, a log entry when there
     * is no activity.
     */
    public static void sendEmail(String to, String subject, String body) {
        final String[] receivers = { to };
        Intent mIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        mIntent.setType("message/rfc822");
        mIntent.putExtra(Intent.EXTRA_EMAIL, receivers);
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mIntent.putExtra(Intent.EXTRA_TEXT, body);
        final Activity activity = Cocos2dxHelper.getActivity();
        try {
            activity.startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            activity.runOnUiThread(() -> Toast.makeText(Cocos2dxHelper.getActivity(), "There is no email app.", Toast.LENGTH_LONG).show());
        } catch (NullPointerException e) {
            Log.e("NetworkService",e.toString());
        }
    }

    public static void firebaseLogEvent(String str){
        Log.d("fire",str);
        // Adds the text to the Crashlytics log that goes with the next crash report, besides the
        // logcat debug line.
        FirebaseCrashlytics.getInstance().log(str);
    }

    public static void firebaseCustomEvent(String key, String value){
        Log.d("fire",key+"  "+value);
        // Crashlytics keeps one value per key, so a later call with the same key replaces the
        // earlier value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static boolean nativeRateus() {
        return BillingManager.getInstance().rateus();
    }
    /**
     * Implemented in native code; Java calls these to hand events, prices, purchase and order
     * results, network state, ad results and key-value strings to native code.
     */
    public static native void dispatchCustomEvent(String eventName, String value);
    public static native void nativeHandleLocalePrice(String locale, String prices);
    public static native void nativeCheckUnVerifiedPurchaseFinished();
    public static native void nativePurchaseFailed(String productId);
    public static native void nativePurchaseSuccess(String productId);
    public static native void nativeVerifyOrder(String orderId, String orderToken);
    public static native void nativeOnNetworkON(int type);
    public static native void nativeOnNetworkOFF();
    public static native void nativeOnAdmobResult(int result, String info);
    public static native void nativeOnRewardedVideoLoadSuccess();
    public static native void nativeSetStringForKey(String tag, String value);
}
