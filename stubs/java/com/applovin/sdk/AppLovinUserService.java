/*
 * Stand-in for the AppLovin SDK's user service: the consent dialog, which stays open until the
 * user (a test's call to dismissConsentDialogs) closes it.
 */
package com.applovin.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppLovinUserService {
    private static final List<OnConsentDialogDismissListener> open = new ArrayList<>();
    public static int consentDialogsShown;

    public interface OnConsentDialogDismissListener {
        void onDismiss();
    }

    /**
     * Shows no dialog; the listener runs only when a test calls dismissConsentDialogs.
     */
    public void showConsentDialog(Activity activity, OnConsentDialogDismissListener listener) {
        consentDialogsShown++;
        open.add(listener);
    }

    /** The user closes every open consent dialog. */
    public static void dismissConsentDialogs() {
        List<OnConsentDialogDismissListener> closing = new ArrayList<>(open);
        open.clear();
        for (OnConsentDialogDismissListener listener : closing) {
            listener.onDismiss();
        }
    }
}
