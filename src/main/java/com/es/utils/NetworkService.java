/*
 * Turns the network monitor's platform listener on and off around the activity's life.
 * startListener registers either the default-network callback (N and later) or the connectivity
 * broadcast receiver, and onDestroy unregisters the same one. The static stopped flag links the
 * two, so on N and later a restart re-registers the callback only after a stop. All listener
 * objects live in NetworkStateMonitor's static fields, which this class reads and sets.
 */
package com.es.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.calmenex.components.AppRuntime;
import com.calmenex.components.NetworkStateMonitor;

/**
 * Starts and stops NetworkStateMonitor for the activity. On N and later the monitor's init
 * registers its network callback on first use; after onDestroy, startListener registers it again.
 */
public class NetworkService extends Service {
    private static NetworkService instance;
    /**
     * False until an onDestroy of the shared instance sets it; startListener clears it again.
     */
    private static boolean stopped;

    /**
     * Created lazily with new rather than started by the system, and kept in a static field;
     * onDestroy acts only for this instance.
     */
    public static NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }
        return instance;
    }

    /**
     * -1 unknown, 0 offline, 1 unmetered, 2 metered.
     */
    public static int initNetwork() {
        // Returns the monitor's last recorded value; it does not query the system.
        return NetworkStateMonitor.networkState;
    }

    public void startListener() {
        Context context = AppRuntime.context();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Before any stop the monitor's init has registered the callback, so only a restart
            // registers it here; a null callback means the monitor has not set one.
            if (NetworkStateMonitor.networkCallback != null && stopped) {
                // The manager is stored back so onDestroy can unregister through the same object.
                NetworkStateMonitor.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkStateMonitor.connectivityManager.registerDefaultNetworkCallback(NetworkStateMonitor.networkCallback);
            }
        } else {
            // Below N the receiver is registered here on each call, the first included.
            context.registerReceiver(NetworkStateMonitor.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        stopped = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the shared instance unregisters, and only once per start, so a repeated onDestroy
        // does nothing.
        if (this != instance || stopped) {
            return;
        }
        stopped = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A manager still null means nothing has registered through it, so there is nothing to
            // unregister.
            if (NetworkStateMonitor.connectivityManager != null) {
                NetworkStateMonitor.connectivityManager.unregisterNetworkCallback(NetworkStateMonitor.networkCallback);
            }
        } else {
            AppRuntime.context().unregisterReceiver(NetworkStateMonitor.connectivityReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
