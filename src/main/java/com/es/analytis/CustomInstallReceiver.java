/*
 * Handles the install-referrer broadcast. It first relays the broadcast to other receivers in this
 * package that handle the same action, then trims and, where needed, URL-decodes the referrer. The
 * result is stored in private shared preferences and parsed into key/value pairs. The static
 * referrer_string and referrals act as a process-wide cache. getReferrer and getReferrerValue load
 * it from preferences on first use, and onReceive overwrites both. A null referrer extra removes
 * the stored value and empties the cache.
 */
package com.es.analytis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.es.utils.LangUtils;
import com.es.utils.LogUtils;

import java.util.HashMap;
import java.util.List;

public class CustomInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "CustomInstallReceiver";
    public static final String KEY_REFERRER = "calmenex_referrer";
    public static final String KKP_GAME_PREFERENCE = "calmenex_game_preference";

    /**
     * Null means the cache has not been loaded yet; after loadReferrer or onReceive it is never
     * null, with "" meaning no referrer.
     */
    private static String referrer_string;
    private static HashMap<String, String> referrals = new HashMap<>();

    /**
     * Returns at once once the cache is filled, so values set by onReceive are not re-read from
     * preferences.
     */
    private static void loadReferrer(Context context) {
        if (referrer_string != null) {
            return;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);
            referrer_string = preferences.getString(KEY_REFERRER, null);
        } catch (Exception e) {
            LogUtils.w(e, "Failed to read referrer from preference");
        }
        // Normalizing to "" marks the cache as loaded even when nothing was stored or the read
        // failed, so preferences are read only once.
        if (referrer_string == null) {
            referrer_string = "";
        }
        referrals = parseReferrer(referrer_string);
    }

    /**
     * Splits on '&' and each item at its first '='; for example "src=a&med=b=c&x" yields {src=a,
     * med=b=c}, and "x" is dropped. A later duplicate key overwrites an earlier one, and values
     * are not decoded.
     */
    private static HashMap<String, String> parseReferrer(String referrer) {
        HashMap<String, String> hashtable = new HashMap<>();

        if (!LangUtils.isEmpty(referrer)) {
            try {
                String[] variables = referrer.split("&");

                for (String item : variables) {
                    int pos = item.indexOf('=');
                    if (pos != -1) {
                        hashtable.put(item.substring(0, pos), item.substring(pos + 1));
                    }
                }
            } catch (Exception e) {
                LogUtils.w(e, "Failed to parse referrer");
            }
        }
        return hashtable;
    }

    public static String getReferrer(Context context) {
        loadReferrer(context);
        return referrer_string;
    }

    /**
     * Only a missing key falls back to defaultValue; a key present with an empty value returns "".
     */
    public static String getReferrerValue(Context context, String parameterName, String defaultValue) {
        loadReferrer(context);
        if ((referrals.get(parameterName)) != null) {
            return referrals.get(parameterName);
        } else {
            return defaultValue;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        Intent aIntent = new Intent("com.android.vending.INSTALL_REFERRER");

        PackageManager aManager = context.getPackageManager();
        List<ResolveInfo> info = aManager.queryBroadcastReceivers(aIntent, 0);
        for (ResolveInfo aInfo : info) {
            String action = intent.getAction();
            // Only receivers in this app's own package, only for the referrer action, and never
            // this class itself, so the broadcast is not relayed back here.
            if (aInfo.activityInfo.packageName.equals(context.getPackageName()) && "com.android.vending.INSTALL_REFERRER".equals(action) && !getClass().getName().equals(aInfo.activityInfo.name))        // Don't call self
            {
                try {

                    // Needs a no-argument constructor; any failure is logged and the loop
                    // continues with the next receiver.
                    Class<?> aClass = Class.forName(aInfo.activityInfo.name);                    // Create instance of BroadcastReceiver
                    BroadcastReceiver aReceiver = (BroadcastReceiver) aClass.newInstance();                    // Call onReceive of BroadcastReceiver
                    aReceiver.onReceive(context, intent);
                } catch (Throwable te) {
                    Log.e(TAG, te.getMessage(), te);
                }
            }
        }

        if (intent == null) return;
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) return;

        if (intent == null || context == null) return;
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) return;
        Context appContext = context.getApplicationContext();
        String referrer = intent.getStringExtra("referrer");
        SharedPreferences preferences = appContext.getSharedPreferences(KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);

        if (referrer == null) {
            LogUtils.i("referrer is null");
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(KEY_REFERRER);
                editor.commit();
            } catch (Exception e) {
                LogUtils.w(e, "Failed to clear referrer");
            }
            referrer_string = "";
            referrals = new HashMap<>();
            return;
        }

        // Reset to null so the check below can tell whether decoding produced a value.
        referrer_string = null;
        try {
            // Decodes only a referrer without '&', as in "a%3D1%26b%3D2" becoming "a=1&b=2"; a
            // referrer that already contains '&' is kept raw apart from trimming.
            if (!referrer.contains("&")) {
                referrer_string = Uri.decode(referrer.trim());
            }
        } catch (Exception e) {
            LogUtils.w(e, "Failed to decode referrer");
        }
        if (referrer_string == null) {
            referrer_string = referrer.trim();
        }
        referrals = parseReferrer(referrer_string);

        // Logged before saving, so it shows even if the save fails.
        LogUtils.i(TAG + ": " + referrer_string);

        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_REFERRER, referrer_string);
            // commit writes synchronously; on failure only a warning is logged, and the in-memory
            // cache keeps the new value.
            editor.commit();
        } catch (Exception e) {
            LogUtils.w(e, "Failed to save referrer");
        }
    }
}
