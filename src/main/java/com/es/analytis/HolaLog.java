/*
 * Provides a lazily created shared HolaLog. It is an instance of com.es.analytis.HolaLogImpl when
 * reflection can load and construct that class, and otherwise a plain HolaLog. The plain HolaLog
 * only stores the activity and returns an empty open id, and its other methods do nothing.
 */
package com.es.analytis;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class HolaLog {
    private static HolaLog instance = null;
    // 想要查询activity 的引用。这样做会内存泄露。 正确的方式是plugin 添加onResum 和 onPause
    protected Activity mainActivity = null;

    public static HolaLog getInstance() {
        if (instance == null) {
            // Rechecking inside the lock keeps two threads that both saw null from each creating
            // an instance.
            synchronized (HolaLog.class) {
                if (instance == null) {
                    try {
                        Class cls = Class.forName("com.es.analytis.HolaLogImpl");
                        instance = (HolaLog) cls.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The fallback keeps every caller working with empty behavior when the
                        // reflected class cannot be loaded or created.
                        instance = new HolaLog();
                    }
                }
            }
        }

        return instance;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }
    /**
     * The base version always returns an empty string.
     */
    public String getOpenId(Context context) { return ""; }

    public void logReport(String typeid, String logname, String content){

    }
    public void init(Activity activity, String gameId, String gameSecret) {

    }
    public void holaLogEvent(String key, HashMap<String, Object> map){

    }

    public void holaLogEventAppsFlyer(String key, HashMap<String, Object> map){

    }

    public void holaLogEventTASDK(String key, HashMap<String, Object> map){

    }

    public void holaSetParams(String key, HashMap<String, Object> map){

    }

    public void holaLoginEvent(String accountID, String openID, String Channel){

    }

    public void setCustomerId(String uin){

    }
}
