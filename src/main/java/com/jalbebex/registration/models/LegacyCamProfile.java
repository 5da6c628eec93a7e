/*
 * Builds the streaming side's record of a camera from a stored device profile: its name and local
 * IP, plus an inLocal flag that the caller sets afterwards.
 */
package com.jalbebex.registration.models;

import base.hubble.database.DeviceProfile;

/**
 * The camera as the streaming tasks see it.
 */
public class LegacyCamProfile {
    private String name;
    private String ip;
    private boolean inLocal;

    /**
     * Copies only the name and the local IP; inLocal stays false until setInLocal is called.
     */
    public static LegacyCamProfile fromDeviceProfile(DeviceProfile profile) {
        LegacyCamProfile cam = new LegacyCamProfile();
        cam.name = profile.getName();
        cam.ip = profile.getDeviceLocation().getLocalIp();
        return cam;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public boolean isInLocal() {
        return inLocal;
    }

    public void setInLocal(boolean inLocal) {
        this.inLocal = inLocal;
    }
}
