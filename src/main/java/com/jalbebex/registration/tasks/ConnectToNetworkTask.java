/*
 * Enables the given saved Wi-Fi configuration, then polls for up to twenty seconds until the
 * active Wi-Fi link matches its SSID and, unless told otherwise, its BSSID. The outcome goes to
 * the handler as a message. A failed configuration is removed from the saved networks unless
 * dontRemoveFailedConnection(true) was called first.
 */
package com.jalbebex.registration.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * Joins a configured Wi-Fi network and reports to the handler: 256 connected, 257 failed.
 */
public class ConnectToNetworkTask extends AsyncTask<WifiConfiguration, Void, Boolean> {
    private static final String TAG = "ConnectToNetworkTask";
    public static final int MSG_CONNECTED = 256;
    public static final int MSG_FAILED = 257;
    private static final long CONNECT_TIMEOUT_MS = 20000;

    private final Context mContext;
    private final Handler mHandler;
    private boolean mDontRemoveFailedConnection = false;
    private boolean mIgnoreBSSID = false;

    public ConnectToNetworkTask(Context context, Handler handler) {
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    public void dontRemoveFailedConnection(boolean dontRemove) {
        mDontRemoveFailedConnection = dontRemove;
    }

    public void setIgnoreBSSID(boolean ignoreBSSID) {
        mIgnoreBSSID = ignoreBSSID;
    }

    @Override
    protected Boolean doInBackground(WifiConfiguration... configs) {
        WifiConfiguration wc = configs[0];
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing true disables the other saved networks, so the device tries to join only this
        // one.
        wm.enableNetwork(wc.networkId, true);
        wm.reconnect();
        // With 500 ms sleeps this allows about 40 checks before giving up; cancelling the task
        // ends the loop early, and that counts as a failure.
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        while (System.currentTimeMillis() < end && !isCancelled()) {
            WifiInfo info = wm.getConnectionInfo();
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A match needs a connected Wi-Fi network with the same SSID, ignoring case; the BSSID
            // is checked only when the configuration has one and mIgnoreBSSID is false.
            if (info != null && wifi != null && wifi.isConnected() && wc.SSID != null
                    && wc.SSID.equalsIgnoreCase(info.getSSID())
                    && (mIgnoreBSSID || wc.BSSID == null || wc.BSSID.equalsIgnoreCase(info.getBSSID()))) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interruption ends the wait and falls through to the failure path.
                break;
            }
        }
        Log.d(TAG, "Could not join " + wc.SSID);
        if (!mDontRemoveFailedConnection) {
            wm.removeNetwork(wc.networkId);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        mHandler.sendEmptyMessage(connected ? MSG_CONNECTED : MSG_FAILED);
    }
}
