package com.discovery;

/**
 * A camera found by a local network scan.
 */
public class ScanProfile {
}
