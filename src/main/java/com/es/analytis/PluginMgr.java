/*
 * Static entry points that route analytics, login, Adjust and ad calls to the matching plugin
 * singletons and SDKs. JSON payloads arrive as strings and are parsed into maps, either by
 * convertJsonToStringValue or by a plain Gson. The maps then go to PluginAWS, ESAnalysis,
 * Firebase, HolaLog or PluginAdjust. Registered PluginListener objects share one static set and
 * receive activity resume, pause, destroy and result calls in registration order. Ad calls go to
 * PluginAdsSDK, and ad results travel back through onAdsResult to JNIBridge.
 */
package com.es.analytis;

import android.content.Intent;
import android.os.Bundle;

import com.calmenex.components.ESAnalysis;
import com.es.utils.JNIBridge;
import com.es.utils.ObjectDeserializer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginMgr {
    final static  String TAG = "PluginMgr";
    /**
     * Bit flags for logEvent2; OR them together to send one event to several sinks, e.g. 5 = AWS |
     * Firebase.
     */
    final public static int LOG_TYPE_AWS = 1;
    final public static int LOG_TYPE_ES = 2;
    final public static int LOG_TYPE_Firebase = 4;
    final public static int LOG_TYPE_AppsFlyer = 8;
    final public static int LOG_TYPE_TASDK = 16;

    /**
     * The LinkedHashSet keeps registration order and ignores a listener added twice.
     */
    protected static Set<PluginListener> sListeners = new LinkedHashSet<PluginListener>();
    static public void setPluginParam(String code, String data){
        PluginAWS.getInstance().setPluginParam(code,data);
    }
    static public void addListener(PluginListener pPluginListener ){
        sListeners.add(pPluginListener);
    }
    static public void onResume(){
        for(PluginListener pl:sListeners) {
            pl.onResume();
        }
    }
    static public void onPause(){
        for(PluginListener pl:sListeners) {
            pl.onPause();
        }
    }
    static public void onDestroy(){
        for(PluginListener pl:sListeners) {
            pl.onDestroy();
        }
    }
    /**
     * Every listener is called whatever it returns, and true is returned in all cases.
     */
    static public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        for(PluginListener pl:sListeners) {
            pl.onActivityResult(requestCode,resultCode,data);
        }
        return true;
    }
    
    static public void logEvent(String eventId) {
        PluginAWS.getInstance().logEvent(eventId);
    }

    static public void logEvent(String eventId, String jsonData) {
        PluginAWS.getInstance().logEvent(eventId,jsonData);
    }

    static public void logEvent(String eventId, Hashtable<String, String> eventLog) {
        PluginAWS.getInstance().logEvent(eventId,eventLog);
    }

    /**
     * jsonData is parsed before any flag is checked, so malformed JSON throws before any sink is
     * reached. AWS receives the raw string and the other sinks get the parsed map. For example,
     * logType 12 (8 | 4) sends to Firebase and then AppsFlyer, and skips AWS, ES and TASDK.
     */
    static public void logEvent2(String eventId, String jsonData, int logType) {
        HashMap<String, Object> jsonDataStringValue = convertJsonToStringValue(jsonData);
        if ((logType & LOG_TYPE_AWS) != 0) {
            PluginAWS.getInstance().logEvent(eventId,jsonData);
        }
        if ((logType & LOG_TYPE_ES) != 0) {
            ESAnalysis.log(eventId, jsonDataStringValue);
        }
        if ((logType & LOG_TYPE_Firebase) != 0) {
            logEventFirebase(eventId, jsonDataStringValue);
        }
        if ((logType & LOG_TYPE_AppsFlyer) != 0) {
            logEventAppsFlyer(eventId, jsonDataStringValue);
        }
        if ((logType & LOG_TYPE_TASDK) != 0) {
            logEventTASDK(eventId, jsonDataStringValue);
        }
    }

    static public void ESSetAnalysisUserId(String strUserId) {
        ESAnalysis.setUserId(strUserId);
    }

    /**
     * Parses strParams with a plain Gson into a Hashtable, so JSON numbers arrive as Double. A
     * parse failure, or any exception from ESAnalysis.log, is printed and the event is dropped.
     */
    static public void ESLogEvent(String strEvent, String strParams) {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        try {
            Gson gson = new Gson();
            params = gson.fromJson(strParams,Hashtable.class);
            ESAnalysis.log(strEvent,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as ESLogEvent, then routes the map through the Hashtable overload of logEvent
     * to PluginAWS; exceptions are printed and swallowed.
     */
    static public void logEventTransMap(String eventId, String jsonData) {
        Hashtable<String, String> eventLog = new Hashtable<String, String>();
        try {
            Gson gson = new Gson();
            eventLog = gson.fromJson(jsonData,Hashtable.class);
            logEvent(eventId,eventLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void submitEvents(){
        PluginAWS.getInstance().submitEvents();
    }

    /**
     * Parses strParams with convertJsonToStringValue and passes the map to the PluginAdjust
     * singleton; in PluginAdjustImpl this picks the Adjust token by event name.
     */
    static public void adjustLogEvent(String eventName, String strParams){
        adjustLogEvent(eventName, convertJsonToStringValue(strParams));
    }

    static public void adjustLogEvent(String eventName, HashMap<String, Object> param){
        PluginAdjust.getInstance().logEvent(eventName, param);
    }

    public static void holaSetParams(String strName, String jsonData) {
        HolaLog.getInstance().holaSetParams(strName, convertJsonToStringValue(jsonData));
    }

    public static void holaLogEvent(String strEventName, String jsonData) {
        holaLogEvent(strEventName, convertJsonToStringValue(jsonData));
    }

    /**
     * Logs to HolaLog first, then to Firebase with the same steps as logEventFirebase.
     */
    public static void holaLogEvent(String strEventName, HashMap<String, Object> param) {
        HolaLog.getInstance().holaLogEvent(strEventName, param);

        //for firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxHelper.getActivity());
        if (strEventName.compareTo("T0B") == 0) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, String.valueOf(param.get("U") ));
            bundle.putLong(FirebaseAnalytics.Param.LEVEL, Long.parseLong( String.valueOf(param.get("A"))));
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mFirebaseAnalytics.logEvent(strEventName, bundle);
    }


    public static void logEventFirebase(String strEventName, String jsonData) {
        logEventFirebase(strEventName, convertJsonToStringValue(jsonData));
    }

    public static void logEventFirebase(String strEventName, HashMap<String, Object> param) {

        //for firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxHelper.getActivity());
        // Event "T0B" also produces a Firebase LEVEL_UP, with character taken from param "U" and
        // level from param "A". "A" must parse as a long, or Long.parseLong throws before the
        // generic event is sent. Every parameter then goes into the bundle as a string, and the
        // event is logged under its own name.
        if (strEventName.compareTo("T0B") == 0) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, String.valueOf(param.get("U") ));
            bundle.putLong(FirebaseAnalytics.Param.LEVEL, Long.parseLong( String.valueOf(param.get("A"))));
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mFirebaseAnalytics.logEvent(strEventName, bundle);
    }


    public static void logEventAppsFlyer(String strEventName, String jsonData) {
        logEventAppsFlyer(strEventName, convertJsonToStringValue(jsonData));
    }

    public static void logEventAppsFlyer(String strEventName, HashMap<String, Object> param) {
        //AppsFlyer
        HolaLog.getInstance().holaLogEventAppsFlyer(strEventName, param);
    }


    public static void logEventTASDK(String strEventName, String jsonData) {
        logEventTASDK(strEventName, convertJsonToStringValue(jsonData));
    }

    public static void logEventTASDK(String strEventName, HashMap<String, Object> param) {
        //ThinkingAnalyticsSDK
        HolaLog.getInstance().holaLogEventTASDK(strEventName, param);
    }

    public static void holaLoginEvent(String userId, String facebookToken, String isRegistered) {
        HolaLog.getInstance().holaLoginEvent(userId, facebookToken, isRegistered);

        //for firebase + for TASDK + for adjust
        HashMap<String, Object> map = new HashMap<>();
        map.put("U", userId);
        // A non-empty facebookToken marks a Facebook login (T "0", A = token); a null or empty
        // token gives the guest values T "1" and A "0".
        if (facebookToken != null && facebookToken.length() > 0) {
            map.put("T", "0");
            map.put("A", facebookToken);
        } else {
            map.put("T", "1");
            map.put("A", "0");
        }
        logEventFirebase("T05", map);
        logEventTASDK("T05", map);
        PluginAdjust.getInstance().logEvent("T05", map);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxHelper.getActivity());
        // The same test as above chooses the Firebase LOGIN method, "facebook" or "guest".
        if (facebookToken != null && facebookToken.length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "guest");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }
    }

    /**
     * A new Gson with ObjectDeserializer registered for HashMap<String, Object> is built on each
     * call. As with any Gson.fromJson, a null or empty string yields null and malformed JSON
     * throws.
     */
    private static HashMap<String, Object> convertJsonToStringValue(String jsonData) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {
                }.getType(), new ObjectDeserializer())
                .create();
        return gson.fromJson(jsonData, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    /**
     * Delegates to the PluginAdjust singleton; in PluginAdjustImpl this loads the token table that
     * initAdjust and logEvent look up, so it has to be called before them.
     */
    static public void initAdjustToken(){
        PluginAdjust.getInstance().initToken();
    }

    // Ad methods
    static void onAdsResult(int result, String info) {
        // Called from PluginAdsSDKImpl.onResult with the ad result code and an empty info string.
        JNIBridge.nativeOnAdmobResult(result,info);
    }

    static boolean isVideoReady() {
        return PluginAdsSDK.getInstance().isVideoReady();
    }

    static void showVideo(final String placement) {
        PluginAdsSDK.getInstance().showVideo(placement);
    }

    static void loadVideo() {
        PluginAdsSDK.getInstance().loadVideo();
    }

    public static void initPlugins() {

    }

    /**
     * Callbacks relayed by PluginMgr's static lifecycle methods; PluginMgr does not consult the
     * boolean returned by onActivityResult.
     */
    public interface PluginListener{
        void onResume();
        void onPause();
        void onDestroy();
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * initAdmob and initHolaAdsConfig do nothing; getHolaAdsConfig returns the empty JSON object
     * "{}" for every route.
     */
    public static void initAdmob(long adUnitId) {}
    public static void initHolaAdsConfig(String mode, boolean enableInter, int interval){}

    public static String getHolaAdsConfig(String route) {
        return "{}";
    }

    // mediation debugger
    public static void showMediationDebugger() {
        PluginAdsSDK.getInstance().showMediationDebugger();
    }
}
