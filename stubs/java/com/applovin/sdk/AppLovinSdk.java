/*
 * Stand-in for the AppLovin SDK entry point (com.applovin.sdk): set-up with the consent state, the
 * user service and the mediation debugger. Consent applies only when a test sets it.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static AppLovinSdk sInstance;
    /** The consent state set-up reports; a test may set APPLIES. */
    public static AppLovinSdkConfiguration.ConsentDialogState consentDialogState =
            AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN;
    /** What the app asked for: the mediation provider and how often the debugger was shown. */
    public static String mediationProvider;
    public static int debuggerShown;
    private final AppLovinUserService userService = new AppLovinUserService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    /** Set-up finishes later on the main looper with the consent state of that moment. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        // No SDK set-up runs here; the listener only gets the consent state a test stored.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSdkInitialized(new AppLovinSdkConfiguration(consentDialogState)));
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public AppLovinUserService getUserService() {
        return userService;
    }

    /**
     * Only counts the call; the real SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        debuggerShown++;
    }
}
