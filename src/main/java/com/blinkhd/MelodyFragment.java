// SKELETON (compile-only): to be written for real
package com.blinkhd;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class MelodyFragment extends Fragment {
    public void setDevice(Device device) {
    }

    public int getCurrentMelodyIdx() {
        return -1;
    }

    public void setCurrentMelodyIdx(int idx) {
    }
}
