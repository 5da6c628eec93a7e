/*
 * Callback that receives an array of ScanProfile results with two int counters.
 */
package com.jalbebex.registration.interfaces;

import com.discovery.ScanProfile;

public interface ICameraScanner {
    void updateScanResult(ScanProfile[] result, int startFrom, int totalRetries);
}
