// SKELETON (compile-only): to be written for real
package com.blinkhd;

import android.support.v4.app.Fragment;

import com.jalbebex.devicecommunication.Device;

public class RecordingFragment extends Fragment {
    public void setDevice(Device device) {
    }

    public boolean isRecording() {
        return false;
    }

    public void setRecording(boolean recording) {
    }

    public void stopRecording() {
    }

    public void refreshRecordingUI() {
    }

    public void updateRecordingTime(int seconds) {
    }
}
