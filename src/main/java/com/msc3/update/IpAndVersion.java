package com.msc3.update;

/**
 * A camera on the local network and the firmware version it offers.
 */
public class IpAndVersion {
    public String device_ip;
    public String device_version;

    public IpAndVersion(String deviceIp, String deviceVersion) {
        device_ip = deviceIp;
        device_version = deviceVersion;
    }
}
