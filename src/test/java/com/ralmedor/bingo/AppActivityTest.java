/*
 * Drives the app that AppTest launches through its lifecycle, its intents and its host-side
 * helpers. It then checks what these calls left in the engine helpers and in the SDK classes'
 * static state. Each test starts with the root activity already resumed, so the checks compare
 * state before and after a call.
 */
package com.ralmedor.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.es.AppApplication;
import com.es.analytis.PluginMgrTest;
import com.es.billing.BillingManager;
import com.es.login.LoginHuawei;
import com.es.login.LoginLine;
import com.es.utils.JNIBridge;
import com.es.utils.PackageReflection;
import com.facebook.FacebookSdk;
import com.lorrabex.config.BuilderConfig;

import org.cocos2dx.cpp.NativeCalls;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppActivityTest extends AppTest {

    @Test
    public void launchSetsUpEveryPartAndForwardsTheLifecycle() throws Exception {
        assertTrue(PackageReflection.getApplication() instanceof AppApplication);
        assertSame(activity, Cocos2dxHelper.getActivity());
        assertTrue(Cocos2dxGLSurfaceView.getInstance().getContext() == activity);
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(PluginMgrTest.firebase("T01"));
        assertNotNull(PluginMgrTest.firebase("T0G"));
        assertNotNull(PluginMgrTest.adjust("t01tok"));

        // One manager is kept per app id, so asking again with the same ids reaches the session
        // client that the activity's pause and resume drive.
        MobileAnalyticsManager aws = MobileAnalyticsManager.getOrCreateInstance(activity, "bingo-analytics", "bingo-identity-pool");
        controller.pause();
        assertTrue(aws.getSessionClient().paused);
        controller.resume();
        assertFalse(aws.getSessionClient().paused);

        // A billing manager with a database must exist before the second activity runs, so the
        // next steps show whose destroy closes it.
        JNIBridge.initBillingMgr("u1");
        // A second, non-root instance skips the setup and leaves the shared parts to the root one.
        ActivityController<AppActivity> second = Robolectric.buildActivity(AppActivity.class);
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup().pause().stop().destroy();
        // Destroying the non-root activity must leave the shared billing database open.
        assertNotNull(BillingManager.getInstance().db());
        // The root's full round trip ends in destroy, and that destroy clears the database.
        // AppTest.stopApp then finds the activity destroyed and does not destroy it again.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        assertNull(BillingManager.getInstance().db());
    }

    @Test
    public void newIntentIdLogsT0IAndTheFlavourComesFromResources() {
        assertFalse(BuilderConfig.IS_HOLA);
        // An intent without an id extra must track nothing, so the list size is compared rather
        // than its contents.
        int before = Adjust.tracked.size();
        controller.newIntent(new Intent());
        assertEquals(before, Adjust.tracked.size());

        controller.newIntent(new Intent().putExtra("id", "msg-7"));
        // The id extra becomes the value parameter of the event tracked for t0itok.
        assertEquals("msg-7", PluginMgrTest.adjust("t0itok").get("value"));
    }

    @Test
    public void reflectionLooksUpResourcesAndAppMethodsByName() {
        assertEquals("bingo_rewarded", PackageReflection.getRClassStringRes("ad_unit_id"));
        assertTrue(PackageReflection.getRClassMipmapRes("ic_launcher") != 0);
        // A name with no matching resource gives 0.
        assertEquals(0, PackageReflection.getRClassMipmapRes("no_such_icon"));
        assertSame(AppActivity.getFirebaseAnalyticsInstance(), PackageReflection.invokeAppStaticMethod("getFirebaseAnalyticsInstance"));
        assertNull(PackageReflection.invokeAppStaticMethod("checkHuawei"));
    }

    @Test
    public void huaweiAndLineLoginFallBackToTheirNoOpBase() {
        JNIBridge.huaweiLogin();
        JNIBridge.lineLogin();
        // Work posted by the login calls is run before the checks.
        idle();
        assertSame(LoginHuawei.class, LoginHuawei.getInstance().getClass());
        assertSame(LoginLine.class, LoginLine.getInstance().getClass());
        // No recorded native call has Login in its first element.
        assertTrue(NativeCalls.all().stream().noneMatch(c -> c[0].contains("Login")));
    }
}
