// SKELETON (compile-only): to be written for real
package com.jalbebex.motioncalibration;

import android.support.v4.app.Fragment;

public class MotionCalibrationFragment extends Fragment {

    public interface OnMotionCalibrationListener {
        void onMotionCalibrationEvent(MotionCalibrationEvent event);
    }

    public static class MotionCalibrationEvent {
        public int getEventCode() {
            return 0;
        }
    }

    public static MotionCalibrationFragment newInstance() {
        return new MotionCalibrationFragment();
    }

    public void setMotionCablirationListener(OnMotionCalibrationListener listener) {
    }
}
