/*
 * Robolectric tests of NetworkStateMonitor as the game sees it. They drive the registered network
 * callback with shadowed active networks, then check the state JNIBridge.initNetwork returns and
 * the native calls NativeCalls recorded. They also check that destroying the activity unregisters
 * the callback and that a new activity registers it again.
 */
package com.calmenex.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.es.utils.JNIBridge;
import com.ralmedor.bingo.AppActivity;
import com.ralmedor.bingo.AppTest;

import org.cocos2dx.cpp.NativeCalls;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkStateMonitorTest extends AppTest {

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) AppRuntime.context().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkChangesReachTheGameAfterTheFirstReport() {
        // Resetting to unknown makes the next availability the first report, which sets the state
        // without calling the native side.
        NetworkStateMonitor.networkState = -1;
        // Takes the single callback registered while the activity is running; the second test
        // checks that there is exactly one.
        ConnectivityManager.NetworkCallback callback = connectivity().getNetworkCallbacks().iterator().next();
        Network net = ShadowNetwork.newInstance(1);

        // The shadow's active network type decides metered or unmetered when the callback fires.
        connectivity().setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        callback.onAvailable(net);
        idle();
        // Mobile is metered, so the state is 2; being the first report after unknown, no
        // nativeOnNetworkON call was made.
        assertEquals(2, JNIBridge.initNetwork(null, 0));
        assertNull(NativeCalls.last("nativeOnNetworkON"));

        callback.onLost(net);
        idle();
        assertEquals(0, JNIBridge.initNetwork(null, 0));
        // Losing the network gives 0 and a nativeOnNetworkOFF call with no arguments.
        assertArrayEquals(new String[0], NativeCalls.last("nativeOnNetworkOFF"));

        connectivity().setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        callback.onAvailable(net);
        idle();
        // After a loss, a Wi-Fi network is reported on with state 1, sent as the string "1".
        assertArrayEquals(new String[]{"1"}, NativeCalls.last("nativeOnNetworkON"));

        connectivity().setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        callback.onAvailable(net);
        idle();
        // Switching from unmetered to metered while connected reports on again, now with 2.
        assertArrayEquals(new String[]{"2"}, NativeCalls.last("nativeOnNetworkON"));
    }

    @Test
    public void destroyStopsTheMonitorAndTheNextActivityStartsItAgain() {
        // One callback while the activity lives; destroy removes it, and a fresh activity's setup
        // adds it back.
        assertEquals(1, connectivity().getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertEquals(0, connectivity().getNetworkCallbacks().size());

        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        assertEquals(1, connectivity().getNetworkCallbacks().size());
    }
}
