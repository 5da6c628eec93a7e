/*
 * Callback for Android Wi-Fi scan results or a canceled scan.
 */
package com.jalbebex.registration.interfaces;

import android.net.wifi.ScanResult;

import java.util.List;

public interface IWifiScanUpdater {
    void updateWifiScanResult(List<ScanResult> results);

    void scanWasCanceled();
}
