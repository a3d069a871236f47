/*
 * Gives each test a freshly launched AppActivity, with the native call log emptied first. After
 * the test it tears the activity down only if the test has not already destroyed it.
 */
package com.ralmedor.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.cpp.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the host does (AppApplication from the manifest, then AppActivity through
 * create, start and resume) before each test and destroys the activity after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        // The log is cleared before setup, so calls recorded during launch belong to this test
        // alone.
        NativeCalls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopApp() {
        // Tests that destroyed the activity themselves would otherwise drive destroy a second
        // time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    /** Runs everything posted to the main looper (the engine's GL thread here) that is due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
