/*
 * Tests EleFirebaseMessagingService and the Play services check that runs when AppActivity starts.
 * receive() builds a message with the extras the FCM format uses, hands it to a fresh service and
 * checks what every message must produce: a notification on the bingo_default channel with the
 * launcher icon, an intent back into AppActivity carrying the body as remote_msg, and the message
 * id logged as T0H to Firebase and to Adjust. The Play services tests read the T0G value
 * AppActivity logged at startup, and the last one rebuilds the activity after installing the Play
 * services package.
 */
package com.es.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.es.analytis.PluginMgrTest;
import com.es.utils.PackageReflection;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.RemoteMessage;
import com.ralmedor.bingo.AppActivity;
import com.ralmedor.bingo.AppTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class EleFirebaseMessagingServiceTest extends AppTest {

    private Notification receive(String id, String title, String body) {
        Bundle extras = new Bundle();
        extras.putString("from", "sender");
        extras.putString("google.message_id", id);
        extras.putString("k", "v");
        // Title and body are set together or not at all; without them the message is data-only.
        if (title != null) {
            extras.putString("gcm.notification.title", title);
            extras.putString("gcm.notification.body", body);
        }
        EleFirebaseMessagingService service = Robolectric.setupService(EleFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(extras));
        idle();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The channel must exist and not be disabled, or a posted notification would never be
        // shown.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("bingo_default").getImportance());
        // Both messages are read under id 0, so each one replaces the notification the previous
        // one posted.
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("bingo_default", n.getChannelId());
        assertEquals(PackageReflection.getRClassMipmapRes("ic_launcher"), n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // A data-only message still puts remote_msg in the intent, as an empty string.
        assertEquals(body == null ? "" : body, open.getStringExtra("remote_msg"));
        // The message id is the value logged as T0H and t0htok.
        assertEquals(id, PluginMgrTest.firebase("T0H").getString("value"));
        assertEquals(id, PluginMgrTest.adjust("t0htok").get("value"));
        return n;
    }

    @Test
    public void eachMessagePostsANotificationThatOpensTheGameWithItsTextAndLogsT0H() {
        Notification n = receive("m1", "Hi", "Play now");
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play now", n.extras.getString(Notification.EXTRA_TEXT));
        // A data-only message still posts one, and its intent carries its own (empty) text.
        assertEquals("Bingo", receive("m2", null, null).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsStoredForTheEngine() {
        // The token is written to the engine's shared preferences under FCMToken.
        Robolectric.setupService(EleFirebaseMessagingService.class).onNewToken("tok1");
        assertEquals("tok1", activity.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("FCMToken", null));
    }

    @Test
    public void missingPlayServicesLogT0GAndShowTheResolutionDialog() {
        // Without the Play services package, startup logs 1 for T0G to both services and shows the
        // resolution dialog.
        assertEquals("1", PluginMgrTest.firebase("T0G").getString("value"));
        assertEquals("1", PluginMgrTest.adjust("t0gtok").get("value"));
        assertTrue(GoogleApiAvailability.lastDialog.isShowing());
    }

    @Test
    public void presentPlayServicesSetUpFirebaseAndFetchTheInstallationId() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // The package must exist before the activity starts, so the running activity is destroyed
        // and a new one built, and the test's activity field points to it.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();

        // Now T0G logs 0, AppActivity hands out the same FirebaseAnalytics instance as the
        // library, Firebase is set up, and the installation id appears in the FirebaseMsgService
        // log.
        assertEquals("0", PluginMgrTest.firebase("T0G").getString("value"));
        assertEquals("0", PluginMgrTest.adjust("t0gtok").get("value"));
        assertSame(AppActivity.getFirebaseAnalyticsInstance(), com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity));
        assertNotNull(FirebaseApp.getInstance());
        String id = FirebaseInstallations.getInstance().getId().getResult();
        assertTrue(ShadowLog.getLogsForTag("FirebaseMsgService").stream().anyMatch(l -> l.msg.equals(id)));
    }
}
