// SKELETON (compile-only): to be written for real
package com.blinkhd;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class DeviceStorageFragment extends Fragment {
    public void setDevice(Device device) {
    }
}
