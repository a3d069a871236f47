/*
 * Wraps Amazon Mobile Analytics as a PluginMgr plugin. initAWS creates the shared manager from the
 * "aws_appid" and "aws_poolid" string resources. The logging methods record events and attributes
 * on the Cocos2d-x activity's UI thread. onResume and onPause drive the analytics session, and
 * onPause also submits queued events. Every method does nothing while analytics is null, which is
 * the case before initAWS or after it fails.
 */
package com.es.analytis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.es.utils.PackageReflection;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginAWS implements PluginMgr.PluginListener {
    private static PluginAWS instance;
    /**
     * Static and shared by all callers; it stays null until initAWS succeeds.
     */
    private static MobileAnalyticsManager analytics;

    public static PluginAWS getInstance() {
        if (instance == null) {
            instance = new PluginAWS();
        }
        return instance;
    }

    public void initAWS(Context context) {
        try {
            analytics = MobileAnalyticsManager.getOrCreateInstance(
                    context,
                    PackageReflection.getRClassStringRes("aws_appid"),
                    PackageReflection.getRClassStringRes("aws_poolid"));

        } catch (InitializationException ex) {
            // The failure is only logged; the plugin then stays inactive, because every method
            // checks for null.
            Log.e("PluginAWS", "Failed to initialize Amazon Mobile Analytics", ex);
        }
    }

    /**
     * Registers the attribute on the event client rather than on a single event.
     */
    public void setPluginParam(String param, String val) {
        if (analytics == null) {
            return;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            analytics.getEventClient().addGlobalAttribute(param, val);
        });
    }

    public void logEvent(String name) {
        if (analytics == null) {
            return;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            final AnalyticsEvent event = analytics.getEventClient().createEvent(name);
            analytics.getEventClient().recordEvent(event);
        });
    }

    /**
     * The attribute key is the event name itself; for example logEvent("level", "3") records event
     * "level" with attribute level=3.
     */
    public void logEvent(String name, String val) {
        if (analytics == null) {
            return;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            final AnalyticsEvent event = analytics.getEventClient().createEvent(name);
            event.addAttribute(name, val);
            analytics.getEventClient().recordEvent(event);
        });
    }

    /**
     * The table is read when the posted task runs on the UI thread, not at call time.
     */
    public void logEvent(final String name, final Hashtable<String, String> params) {
        if (analytics == null) {
            return;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            final AnalyticsEvent event = analytics.getEventClient().createEvent(name);
            for (String key : params.keySet()) {
                String val = params.get(key);
                event.addAttribute(key, val);
            }
            analytics.getEventClient().recordEvent(event);
        });
    }

    /**
     * Sends the event client's queued events, posted to the UI thread like the logging calls.
     */
    public void submitEvents() {
        if (analytics == null) {
            return;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            analytics.getEventClient().submitEvents();
        });
    }

    @Override
    public void onResume() {
        if (analytics != null) {
            analytics.getSessionClient().resumeSession();
        }
    }

    @Override
    public void onPause() {
        // Pauses the session and then submits pending events, so events queued before the pause
        // are sent.
        if (analytics != null) {
            analytics.getSessionClient().pauseSession();
            analytics.getEventClient().submitEvents();
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
