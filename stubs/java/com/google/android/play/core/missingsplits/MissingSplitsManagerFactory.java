/*
 * Stand-in for Play Core's MissingSplitsManagerFactory: makes the manager that checks this
 * install for missing split APKs.
 */
package com.google.android.play.core.missingsplits;

import android.content.Context;

public class MissingSplitsManagerFactory {
    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager(context.getApplicationContext());
    }
}
