/*
 * Turns each Firebase Cloud Messaging push into a local notification that opens the app's
 * AppActivity, then records a T0H analytics event for the message. Refreshed registration tokens
 * are saved under the "FCMToken" key through Cocos2dxHelper, but only while a Cocos2d-x activity
 * exists. getToken fetches the Firebase installation id and only logs it.
 */
package com.es.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorrabex.config.BuilderConfig;
import com.es.analytis.PluginMgr;
import com.es.utils.PackageReflection;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EleFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * Asks Firebase Installations for the installation id asynchronously. On failure it logs a
     * warning and returns, and on success it only logs the id.
     */
    public static void getToken() {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                try {
                    // Log.d throws NullPointerException for a null message, so a null result is
                    // caught here instead of escaping the listener.
                    Log.d(TAG, task.getResult());
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        String messageID = remoteMessage.getMessageId();
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Data-only messages get the title "Bingo" and an empty body. A notification payload
        // replaces both, even when its title or body is null.
        String title = "Bingo";
        String body = "";
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        sendNotification(messageID, title, body);

        // Analytics errors are caught here, after the notification is already shown, so they
        // cannot stop it. T0H carries the message id as "value", as T0I does.
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("value", messageID);
            PluginMgr.holaLogEvent("T0H", params);
            PluginMgr.adjustLogEvent("T0H", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // With no activity the token is dropped, and nothing in this class stores it later.
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.setStringForKey("FCMToken", token);
        }
    }

    private void sendNotification(String messageID, String title, String messageBody) {

        Class<?> appClass;
        try {
            // The target is "<package name>.AppActivity". If that class is missing, the error is
            // logged and no notification is shown.
            appClass = Class.forName(getPackageName() + ".AppActivity");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "", e);
            return;
        }
        Intent intent = new Intent(this, appClass);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing AppActivity to the front and removes
        // activities above it, rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bd = new Bundle();
        // The body always goes in as "remote_msg", and the message id is added as "id" only when
        // IS_HOLA is set.
        bd.putString("remote_msg", messageBody);
        if (BuilderConfig.IS_HOLA) {
            bd.putString("id", messageID);
        }
        intent.putExtras(bd);

        // FLAG_IMMUTABLE is needed because API 31+ requires a mutability flag on every
        // PendingIntent. FLAG_UPDATE_CURRENT gives the reused intent this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id and the launcher icon are looked up by resource name through reflection,
        // not through the generated R class.
        String channelId = PackageReflection.getRClassStringRes("default_notification_channel_id");
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(PackageReflection.getRClassMipmapRes("ic_launcher"))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setLights(Color.BLUE, 1, 1)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O onward a notification needs a channel, so it is created on every message;
        // creating one with an existing id keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The notification id is always 0, so each push replaces the previous notification instead
        // of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
