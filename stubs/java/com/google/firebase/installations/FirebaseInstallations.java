/*
 * Stand-in for Firebase Installations: an installation id made once per install, kept in the
 * app's preferences, and handed out through a Task.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final String PREFS = "com.google.firebase.installations";
    private static final String KEY_ID = "fid";
    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp (IllegalStateException before FirebaseApp.initializeApp). */
    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The stored id, or a new random 22-character id stored first. */
    public Task<String> getId() {
        Task<String> task = new Task<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseInstallations.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                byte[] bytes = new byte[16];
                // All 16 bytes are random here, where Firebase fixes the first four bits to 0111,
                // so its ids start with c, d, e or f.
                new SecureRandom().nextBytes(bytes);
                id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            task.complete(id, null);
        }
        return task;
    }
}
