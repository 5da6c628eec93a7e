package com.jalbebex.registration.models;

import base.hubble.database.DeviceProfile;

/**
 * The camera as the streaming tasks see it.
 */
public class LegacyCamProfile {
    private String registrationId;
    private String name;
    private String ip;
    private int port;
    private boolean inLocal;

    public static LegacyCamProfile fromDeviceProfile(DeviceProfile profile) {
        LegacyCamProfile cam = new LegacyCamProfile();
        cam.registrationId = profile.getRegistrationId();
        cam.name = profile.getName();
        cam.ip = profile.getDeviceLocation().getLocalIp();
        cam.port = Integer.parseInt(profile.getDeviceLocation().getLocalPort1());
        return cam;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isInLocal() {
        return inLocal;
    }

    public void setInLocal(boolean inLocal) {
        this.inLocal = inLocal;
    }
}
