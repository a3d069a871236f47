/*
 * Lazily creates one shared PluginAdjust. It is an instance of com.es.analytis.PluginAdjustImpl
 * when reflection can load and construct that class, and otherwise this class, whose instance
 * methods are all empty. initToken runs on the new object once, before it is returned.
 */
package com.es.analytis;

import android.app.Application;

import java.util.Map;

public class PluginAdjust {
    private static volatile PluginAdjust instance;

    public static PluginAdjust getInstance() {
        if (instance == null) {
            synchronized (PluginAdjust.class) {
                if (instance == null) {
                    PluginAdjust adjust;
                    try {
                        Class cls = Class.forName("com.es.analytis.PluginAdjustImpl");
                        adjust = (PluginAdjust) cls.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        adjust = new PluginAdjust();
                    }

                    // initToken runs before the object is assigned to the volatile field, so no
                    // thread gets an instance that initToken has not already run on.
                    adjust.initToken();
                    instance = adjust;
                }
            }
        }
        return instance;
    }

    public void initToken() {

    }

    public void initAdjust(Application application) {

    }

    public void logEvent(String event, Map<String, Object> map) {

    }

    public void setUserId(String uid) {

    }


    public void purchaseEvent(Map<String, Object> map) {

    }
}
