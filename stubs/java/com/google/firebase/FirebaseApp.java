/*
 * Stand-in for Firebase's FirebaseApp: the default app, made once from the application context
 * and needed by the Firebase services before they can be used.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Makes the default app on the first call; later calls return it unchanged. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // This call never returns null here, where Firebase returns null when the app's resources
        // hold no Firebase options.
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        return sDefault;
    }

    /** The default app; IllegalStateException when initializeApp has not run in this process. */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return context;
    }
}
