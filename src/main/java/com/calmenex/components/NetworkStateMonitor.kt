/*
 * Tracks whether the device is offline, on an unmetered network or on a metered one, and keeps the
 * result in the shared volatile networkState. On first access the object picks its source by API
 * level. From N up it registers a default-network callback; below N it builds a connectivity
 * broadcast receiver and stores it in connectivityReceiver. Both paths write networkState and then
 * call postNativeStateUpdate, which moves to the main thread so notifyNativeState can report on or
 * off to the native bridge.
 */
package com.calmenex.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

object NetworkStateMonitor {
    // -1 = not yet known, 0 = offline, 1 = unmetered / wifi, 2 = metered / mobile
    @Volatile
    @JvmField
    var networkState = -1

    @JvmField
    var connectivityManager: ConnectivityManager? = null

    @JvmField
    var connectivityReceiver: BroadcastReceiver? = null

    @JvmField
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Runs once, on first use of the object. If AppRuntime.context() returns null on N or later,
     * connectivityManager stays null and the safe call skips registration.
     */
    init {
        val context = AppRuntime.context()
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // This is read before the write, so the first result after -1 is stored
                    // without a native call. For example, -1 followed by a metered network gives 2
                    // with no call, and a later loss gives 0 plus notifyOff.
                    val shouldNotify = networkState != -1
                    if (VERSION.SDK_INT >= VERSION_CODES.N) {
                        // isActiveNetworkMetered describes the current active network, not the
                        // network argument passed in.
                        networkState = if (connectivityManager!!.isActiveNetworkMetered) 2 else 1
                    }
                    if (shouldNotify) {
                        postNativeStateUpdate()
                    }
                    AppLog.log("networkState = $networkState")
                    AppLog.log("注册，网络可用")
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    val shouldNotify = networkState != -1
                    // Losing the default network always sets the state to 0, even if another
                    // network becomes available right after.
                    networkState = 0
                    if (shouldNotify) {
                        postNativeStateUpdate()
                    }
                    AppLog.log("注册，网络不可用")
                }
            }

            this.networkCallback = networkCallback
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            // Recomputes the state from the active network info on each CONNECTIVITY_ACTION
            // broadcast; other actions fall through the when and change nothing.
            connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        ConnectivityManager.CONNECTIVITY_ACTION -> {
                            AppLog.log("checkNetworkState")
                            val context = AppRuntime.context()
                            val connMgr = context
                                ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                            val shouldNotify = networkState != -1
                            AppLog.log("network state = $networkState")
                            // With no connectivity manager, the state is set straight to 0.
                            if (connMgr == null) {
                                networkState = 0
                            } else {
                                val activeNetwork = connMgr.activeNetworkInfo
                                if (activeNetwork == null || !activeNetwork.isAvailable) {
                                    networkState = 0
                                    if (shouldNotify) {
                                        postNativeStateUpdate()
                                    }
                                } else {
                                    // Only TYPE_MOBILE counts as metered; Wi-Fi and every other
                                    // type map to 1.
                                    when (activeNetwork.type) {
                                        ConnectivityManager.TYPE_MOBILE -> networkState = 2
                                        ConnectivityManager.TYPE_WIFI -> networkState = 1
                                        else -> networkState = 1
                                    }
                                    if (shouldNotify) {
                                        postNativeStateUpdate()
                                    }
                                }
                                AppLog.log("after network state = $networkState")
                            }
                            AppLog.log("网络状态发生变化")
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun notifyNativeState() {
        // Only 0 is offline and calls notifyOff. The values -1, 1 and 2 all call notifyOn.
        if (networkState == 0) {
            AppLog.log("nativeOnNetworkOFF")
            AppRuntime.nativeBridge.notifyOff()
        } else {
            AppLog.log("nativeOnNetworkOn")
            AppRuntime.nativeBridge.notifyOn()
        }
    }

    fun postNativeStateUpdate() {
        // The lambda reads networkState when it runs on the main thread, not when it is posted. If
        // two changes arrive before it runs, both queued calls report the latest value.
        AppRuntime.runOnMainThread { notifyNativeState() }
    }
}
