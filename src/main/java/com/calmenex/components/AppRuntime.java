/*
 * Gives the components one place to reach the running app: the application context read through
 * PackageReflection, a handler bound to the main looper, and a bridge that forwards network
 * changes to native code through JNIBridge. The network-on report sends whatever
 * NetworkStateMonitor holds at that moment, so the monitor must update its state before calling
 * notifyOn.
 */
package com.calmenex.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.es.utils.JNIBridge;
import com.es.utils.PackageReflection;

/**
 * What the components need from the running app: its context, the main thread and the bridge to
 * the game's native side.
 */
public final class AppRuntime {
    public static final NativeBridge nativeBridge = new NativeBridge();
    /**
     * Created when the class loads; the main looper already exists in an app process, so this
     * handler is usable from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppRuntime() {}

    /**
     * The application, or null before AppApplication has set it.
     */
    public static Context context() {
        return PackageReflection.getApplication();
    }

    public static void runOnMainThread(Runnable runnable) {
        // Posting never runs the task inline, even from the main thread; it runs on a later turn
        // of the main loop.
        mainHandler.post(runnable);
    }

    public static final class NativeBridge {
        /**
         * Reports the monitor's current state: 1 unmetered, 2 metered.
         */
        public void notifyOn() {
            JNIBridge.nativeOnNetworkON(NetworkStateMonitor.networkState);
        }

        public void notifyOff() {
            JNIBridge.nativeOnNetworkOFF();
        }
    }
}
