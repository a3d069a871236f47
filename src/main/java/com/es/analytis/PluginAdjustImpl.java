/*
 * Loads per-package Adjust tokens from a JSON file and uses them to start the Adjust SDK and to
 * send events, with each event name mapping to an Adjust event token. initToken must run before
 * initAdjust, logEvent or purchaseEvent, because each of them looks its token up in tokenMap and
 * does nothing when the key is missing. initAdjust also registers lifecycle callbacks that forward
 * every activity resume and pause to Adjust.
 */
package com.es.analytis;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.es.utils.IOUtils;
import com.es.utils.ObjectDeserializer;
import com.es.utils.PackageReflection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PluginAdjustImpl extends PluginAdjust {
    private final static String TAG = "PluginAdjustImpl";
    /**
     * Token table for the current package: "apptoken" holds the app token, and the other keys are
     * event names or "Adjust_purchase". It starts empty and is replaced as a whole by initToken.
     */
    private HashMap<String, String> tokenMap = new HashMap<String, String>();

    @Override
    public void initToken() {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader bufferReader = null;
        try {
            // 讀取adjust config json (files dir first, then assets)
            String filePath = PackageReflection.getApplication().getFilesDir().getAbsolutePath();
            // An empty files path gets no slash and stays relative ("src/adjust.json"); otherwise
            // "/x/files" becomes "/x/files/src/adjust.json", and that copy takes precedence over
            // the one in the assets.
            if (filePath.length() > 0) {
                filePath += "/";
            }
            File file = new File(filePath + "src/adjust.json");
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = PackageReflection.getApplication().getAssets().open("src/adjust.json");
            }
            reader = new InputStreamReader(in);
            bufferReader = new BufferedReader(reader);
            char[] buffer = new char[8192];
            int length;
            StringBuilder builder = new StringBuilder();
            // Reads in chunks of 8192 chars; length is the count actually read, so only that slice
            // of the buffer is appended.
            while ((length = bufferReader.read(buffer, 0, buffer.length)) != -1) {
                builder.append(buffer, 0, length);
            }
            // Parse json to map
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {
                    }.getType(), new ObjectDeserializer())
                    .create();
            // tokens are grouped by package name
            Map<String, HashMap<String, Object>> tokensByPackage = gson.fromJson(builder.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());
            // The top-level JSON object is keyed by application package name; a missing key, or an
            // exception anywhere above, leaves tokenMap unchanged.
            HashMap<String, Object> adjustConfigOfPackageName = tokensByPackage.get(PackageReflection.getApplication().getPackageName());
            if (adjustConfigOfPackageName != null) {
                tokenMap = (HashMap) adjustConfigOfPackageName;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // The readers are handed to IOUtils.close from the outermost inward; any of them may
            // still be null if opening failed.
            IOUtils.close(bufferReader);
            IOUtils.close(reader);
            IOUtils.close(in);
        }
    }

    /**
     * Starts Adjust in production mode with error-only logging, then registers the lifecycle
     * callbacks; with no "apptoken" entry it returns before either step.
     */
    @Override
    public void initAdjust(Application application) {
        String appToken = getAdjustTokenByKey("apptoken");
        if (appToken == null) {
            return;
        }
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION; 
        AdjustConfig config = new AdjustConfig(application, appToken, environment);
        config.setLogLevel(LogLevel.ERROR);
        Adjust.onCreate(config);
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Attaches the user id under key "U" as a session callback parameter, so Adjust sends it with
     * later sessions and events.
     */
    @Override
    public void setUserId(String userId) {
        Adjust.addSessionCallbackParameter("U", userId);
    }


    /**
     * eventName is the tokenMap key, and names without a mapping are dropped. Each value is
     * converted with Objects.toString, so a null value is sent as "null"; param itself must not be
     * null.
     */
    @Override
    public void logEvent(String eventName, Map<String, Object> param) {
        String adjustToken = getAdjustTokenByKey(eventName);
        if (adjustToken == null) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(adjustToken);
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            adjustEvent.addCallbackParameter(entry.getKey(), Objects.toString(entry.getValue()));
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Expects "price" and "currency" as strings in param; "4.99" gives revenue 4.99, while a null
     * or non-numeric price throws from Double.parseDouble before anything is tracked.
     */
    @Override
    public void purchaseEvent(Map<String, Object> param) {
        String adjustToken = getAdjustTokenByKey("Adjust_purchase");
        if (adjustToken == null) {
            return;
        }
        String price = (String) param.get("price");
        String currency = (String) param.get("currency");
        AdjustEvent adjustEvent = new AdjustEvent(adjustToken);
        adjustEvent.setRevenue(Double.parseDouble(price), currency);
        Adjust.trackEvent(adjustEvent);
    }

    private String getAdjustTokenByKey(String key) {
        return tokenMap.get(key);
    }

    /**
     * Only resume and pause are forwarded to Adjust; the other activity callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
