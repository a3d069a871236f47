/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the extras a message arrives
 * with: "from", "google.message_id", "gcm.notification.title"/"gcm.notification.body", and data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "gcm.notification.";
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = new Bundle(extras);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    /** The data payload: every string extra except the sender, collapse key and google./gcm. keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // The key "message_type" is kept in the data here, where Firebase also leaves it out.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification(extras.getString(NOTIFICATION + "title"), extras.getString(NOTIFICATION + "body"));
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
