/*
 * Stand-in for Google Play services' GoogleApiAvailability: the state of the Play services package
 * on this device, and the dialog that lets the user install or enable it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The last dialog made by getErrorDialog, for tests. */
    public static Dialog lastDialog;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * SUCCESS when the Play services package is installed and enabled, SERVICE_DISABLED when it is
     * installed but disabled, SERVICE_MISSING otherwise.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        // Checks only that the package exists and is enabled; the real check also reports an
        // outdated version and other codes, which this never returns.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A missing or disabled package can be mended by the user from the store or settings. */
    public boolean isUserResolvableError(int errorCode) {
        // Only these two codes count here; the real method also treats an outdated Play services
        // version as resolvable.
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog whose button opens the store page (missing) or the app settings (disabled) of Play
     * services for a result to requestCode; null for an error the user cannot mend.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        boolean missing = errorCode == ConnectionResult.SERVICE_MISSING;
        Intent fix = missing
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE))
                : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + GOOGLE_PLAY_SERVICES_PACKAGE));
        lastDialog = new AlertDialog.Builder(activity)
                .setMessage(missing ? "This app won't run without Google Play services, which are missing from your phone."
                        : "This app won't run unless you enable Google Play services.")
                .setPositiveButton(missing ? "Install" : "Enable",
                        (dialog, which) -> activity.startActivityForResult(fix, requestCode))
                .create();
        return lastDialog;
    }
}
