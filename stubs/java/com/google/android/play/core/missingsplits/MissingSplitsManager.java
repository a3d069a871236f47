/*
 * Stand-in for Play Core's MissingSplitsManager: compares the splits the app requires with the
 * split APKs installed and disables the app when some are missing (e.g. a sideloaded base APK).
 */
package com.google.android.play.core.missingsplits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class MissingSplitsManager {
    /** The split names found missing by the last check, for tests. */
    public static Set<String> lastMissing = new LinkedHashSet<>();
    private final Context context;

    MissingSplitsManager(Context context) {
        this.context = context;
    }

    /**
     * Required splits are named, comma separated, in the application meta-data
     * "com.android.vending.splits" when "com.android.vending.splits.required" is true. When any
     * is not installed, every component of the app is disabled and true is returned.
     */
    public boolean disableAppIfMissingRequiredSplits() {
        ApplicationInfo app = context.getApplicationInfo();
        PackageManager pm = context.getPackageManager();
        Set<String> missing = new LinkedHashSet<>();
        try {
            Bundle meta = pm.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getBoolean("com.android.vending.splits.required")) {
                for (String name : String.valueOf(meta.getString("com.android.vending.splits", "")).split(",")) {
                    if (!name.trim().isEmpty()) {
                        missing.add(name.trim());
                    }
                }
            }
            if (app.splitNames != null) {
                missing.removeAll(Arrays.asList(app.splitNames));
            }
            lastMissing = missing;
            if (missing.isEmpty()) {
                return false;
            }
            PackageInfo info = pm.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
            for (ComponentInfo[] group : new ComponentInfo[][]{info.activities, info.services, info.receivers, info.providers}) {
                for (ComponentInfo part : group == null ? new ComponentInfo[0] : group) {
                    pm.setComponentEnabledSetting(new ComponentName(app.packageName, part.name),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
