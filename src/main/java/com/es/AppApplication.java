/*
 * Registers the application with PackageReflection, lets Play Core disable the app when required
 * splits are missing, and otherwise continues normal startup and initializes the PluginAdjust and
 * ESAnalysis analytics.
 */
package com.es;

import androidx.multidex.MultiDexApplication;

import com.calmenex.components.ESAnalysis;
import com.es.analytis.PluginAdjust;
import com.es.utils.PackageReflection;
import com.google.android.play.core.missingsplits.MissingSplitsManager;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

public class AppApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        PackageReflection.setApplication(this);
        MissingSplitsManager manager = MissingSplitsManagerFactory.create(this);
        // When this returns true, onCreate returns before super.onCreate, so neither analytics
        // plugin is initialized.
        if (manager.disableAppIfMissingRequiredSplits()) {
            return;
        }
        super.onCreate();

        PluginAdjust.getInstance().initAdjust(this);
        ESAnalysis.init(this, null);
    }
}
