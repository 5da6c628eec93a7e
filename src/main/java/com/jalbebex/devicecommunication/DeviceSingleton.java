/*
 * Holds the app-wide camera list and the camera being viewed in one eagerly made instance, and
 * every accessor locks on that instance.
 */
package com.jalbebex.devicecommunication;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's cameras and the one being viewed.
 */
public final class DeviceSingleton {
    public static final DeviceSingleton INSTANCE = new DeviceSingleton();

    private List<Device> devices = new ArrayList<Device>();
    private Device selectedDevice;

    private DeviceSingleton() {
    }

    /**
     * Returns the stored list itself rather than a copy, and the lock covers only the read of the
     * field.
     */
    public synchronized List<Device> getDevices() {
        return devices;
    }

    public synchronized void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public synchronized Device getSelectedDevice() {
        return selectedDevice;
    }

    public synchronized void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }
}
