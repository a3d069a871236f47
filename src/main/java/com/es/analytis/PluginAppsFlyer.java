/*
 * Reflective singleton for AppsFlyer tracking: getInstance tries
 * com.es.analytis.PluginAppsFlyerImpl, and on any failure it prints the error and uses this class,
 * whose methods all do nothing.
 */
package com.es.analytis;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PluginAppsFlyer {

    private static PluginAppsFlyer instance = null;

    /**
     * The field is checked again inside the class lock so that two first callers cannot both
     * create an instance.
     */
    public static PluginAppsFlyer getInstance() {
        if (instance == null) {
            synchronized (PluginAppsFlyer.class) {
                if (instance == null) {
                    try {
                        Class<?> clazz = Class.forName("com.es.analytis.PluginAppsFlyerImpl");
                        instance = (PluginAppsFlyer) clazz.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        instance = new PluginAppsFlyer();
                    }
                }
            }
        }
        return instance;
    }

    public void initAppsFlyer(Activity activity) {
    }

    public void trackEvent(Context context, String strEvent, Map<String, Object> parameters){
    }

    public void loginEvent() {
    }

    public void purchaseEvent(String prodId, String price, String currency, String receipt) {

    }

    public void guideEvent(String strCustomEvent, String strValues) {

    }

    public void shopEvent(String action, Hashtable<String, String> objDescription) {

    }

    public void logEvent(String eventName, HashMap<String, Object> param) {

    }
}
