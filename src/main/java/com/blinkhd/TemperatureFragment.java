// SKELETON (compile-only): to be written for real
package com.blinkhd;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class TemperatureFragment extends Fragment {
    public void setDevice(Device device) {
    }

    public float getCurrentTemperature() {
        return 0;
    }

    public void setCurrentTemperature(float temperature) {
    }
}
