// SKELETON (compile-only): to be written for real
package com.blinkhd;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class TalkbackFragment extends Fragment {
    public void setDevice(Device device) {
    }

    public void setPortrait(boolean isPortrait) {
    }

    public void disconnectTalkback() {
    }
}
