/*
 * Process-wide ads facade: getInstance loads com.es.analytis.PluginAdsSDKImpl by reflection and
 * falls back to this class when that fails. The base methods are no-ops that report no video as
 * ready, so callers work unchanged when the implementation class is absent.
 */
package com.es.analytis;

import android.app.Activity;
import android.os.Bundle;

public class PluginAdsSDK {
    private static volatile PluginAdsSDK sInstance;
    protected Activity activity;

    /**
     * Double-checked locking on the volatile field creates the instance once; any reflection
     * failure is printed and the no-op base is stored instead, so null is never returned.
     */
    public static PluginAdsSDK getInstance() {
        if (sInstance == null) {
            synchronized (PluginAdsSDK.class) {
                if (sInstance == null) {
                    try {
                        Class<?> clazz = Class.forName("com.es.analytis.PluginAdsSDKImpl");
                        sInstance = (PluginAdsSDK) clazz.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sInstance = new PluginAdsSDK();
                    }
                }
            }
        }
        return sInstance;
    }

    public void init(final Activity activity) {
        this.activity = activity;
    }

    public void initAdModule() {
    }

    public boolean isVideoReady() {
        return false;
    }

    public void loadVideo() {
    }

    public void showVideo(final String placement) {
    }

    public void showMediationDebugger() {
    }

    //------------------ lifecycle --------------------
    public void onResume(){}

    public void onCreate(Bundle savedInstanceState){}

    public void onDestroy(){}

    public void onStart(){}

    public void onStop(){}

    public void onRestart(){}

    public void onPause(){}

    public void onBackPressed(){}
}
