// SKELETON (compile-only): to be written for real
package com.sensor.ui;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class CameraSensorEventLogFragment extends Fragment {
    public void setmSelectedCamera(Device device) {
    }

    public void dismissSensorListDialogue() {
    }
}
