// SKELETON (compile-only): to be written for real
package com.jalbebex.ui;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class PresetFragment extends Fragment {
    public void setDevice(Device device) {
    }
}
