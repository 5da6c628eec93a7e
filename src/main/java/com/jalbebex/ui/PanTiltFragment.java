// SKELETON (compile-only): to be written for real
package com.jalbebex.ui;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class PanTiltFragment extends Fragment {
    public static PanTiltFragment newInstance(Device device) {
        return new PanTiltFragment();
    }
}
