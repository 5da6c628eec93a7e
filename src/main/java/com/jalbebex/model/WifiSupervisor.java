/*
 * Turns Wi-Fi network-state broadcasts into connect and disconnect callbacks for a single
 * listener, held by a lazily made singleton. getBroadcastReceiver hands out the receiver, and the
 * caller registers it. Only a change from the last state seen reaches the listener, so repeated
 * broadcasts of the same state stay silent.
 */
package com.jalbebex.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells its listener when the phone joins or leaves a Wi-Fi network.
 */
public class WifiSupervisor {

    public interface WifiSupervisorInterface {
        void onWifiConnected();

        void onWifiDisconnected();
    }

    private static WifiSupervisor sInstance;

    private WifiSupervisorInterface listener;
    /**
     * The state starts false. A first broadcast reporting a connection therefore fires
     * onWifiConnected, while a first disconnected one fires nothing.
     */
    private boolean connected = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without network info counts as disconnected.
            boolean nowConnected = info != null && info.isConnected();
            if (nowConnected != connected) {
                connected = nowConnected;
                if (listener != null) {
                    if (nowConnected) {
                        listener.onWifiConnected();
                    } else {
                        listener.onWifiDisconnected();
                    }
                }
            }
        }
    };

    public static synchronized WifiSupervisor getInstance() {
        if (sInstance == null) {
            sInstance = new WifiSupervisor();
        }
        return sInstance;
    }

    public void setListener(WifiSupervisorInterface listener) {
        this.listener = listener;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }
}
