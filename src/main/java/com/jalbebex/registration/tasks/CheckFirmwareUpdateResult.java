/*
 * Holds the installed and the server-offered firmware versions and decides, by comparing them as
 * numbers, whether an upgrade exists. It also carries the camera's address, key and registration
 * ID, which the caller sets for the upgrade step.
 */
package com.jalbebex.registration.tasks;

/**
 * What the server says of a camera's firmware, and how to reach the camera to upgrade it.
 */
public class CheckFirmwareUpdateResult {
    private final String currentFirmwareVersion;
    private final String newFirmwareVersion;
    private boolean localCamera;
    private String inetAddress;
    private String apiKey;
    private String regID;
    private boolean requestUpgradeOnly;

    public CheckFirmwareUpdateResult(String currentFirmwareVersion, String newFirmwareVersion) {
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.newFirmwareVersion = newFirmwareVersion;
    }

    /**
     * True when the server's version is newer, comparing the dot-separated numbers in turn.
     */
    public boolean isHaveNewFirmwareVersion() {
        // If either version is missing, no upgrade is reported.
        if (newFirmwareVersion == null || currentFirmwareVersion == null) {
            return false;
        }
        String[] newer = newFirmwareVersion.split("\\.");
        String[] current = currentFirmwareVersion.split("\\.");
        // Runs to the length of the longer version and pads the shorter one with zeros, so 1.2
        // equals 1.2.0, and 1.10 beats 1.9 because the parts compare as integers, not as text.
        for (int i = 0; i < Math.max(newer.length, current.length); i++) {
            // A part that is not a decimal integer makes parseInt throw NumberFormatException out
            // of this method.
            int n = i < newer.length ? Integer.parseInt(newer[i]) : 0;
            int c = i < current.length ? Integer.parseInt(current[i]) : 0;
            if (n != c) {
                return n > c;
            }
        }
        // When all parts are equal the versions are the same, so no upgrade is reported.
        return false;
    }

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public void setLocalCamera(boolean localCamera) {
        this.localCamera = localCamera;
    }

    public void setInetAddress(String inetAddress) {
        this.inetAddress = inetAddress;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRegID() {
        return regID;
    }

    public void setRegID(String regID) {
        this.regID = regID;
    }

    public void setRequestUpgradeOnly(boolean requestUpgradeOnly) {
        this.requestUpgradeOnly = requestUpgradeOnly;
    }
}
