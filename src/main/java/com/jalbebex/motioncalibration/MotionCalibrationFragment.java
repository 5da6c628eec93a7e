/*
 * Reads and writes the selected camera's motion settings through Device commands on a background
 * thread. Results go back to the views through AsyncPackage.runOnUiThread, which drops them once
 * the fragment's view is gone. onCreateView finds the views before load starts, because the
 * loading callback writes to them. Saving sends the area command first and sends the sensitivity
 * only if that succeeded.
 */
package com.jalbebex.motioncalibration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import kotlin.Pair;

/**
 * Motion detection of the selected camera: the whole picture as motion area on or off, and the
 * sensitivity 1..5. Save writes both and reports the result to the listener.
 */
public class MotionCalibrationFragment extends Fragment {
    private static final String TAG = "MotionCalibration";
    /**
     * Both area commands use a 1x1 grid: zone 00 selects its single cell, and an empty zone
     * selects none.
     */
    private static final String AREA_ON = "set_motion_area&grid=1x1&zone=00";
    private static final String AREA_OFF = "set_motion_area&grid=1x1&zone=";

    /**
     * Codes carried by MotionCalibrationEvent, and each save reports exactly one of them.
     */
    public static final int EVENT_SAVED = 1;
    public static final int EVENT_FAILED = 2;

    public interface OnMotionCalibrationListener {
        void onMotionCalibrationEvent(MotionCalibrationEvent event);
    }

    public static class MotionCalibrationEvent {
        private final int mEventCode;

        MotionCalibrationEvent(int eventCode) {
            mEventCode = eventCode;
        }

        public int getEventCode() {
            return mEventCode;
        }
    }

    private OnMotionCalibrationListener mListener;
    private CheckBox mArea;
    private SeekBar mSensitivity;
    private TextView mStatus;

    public static MotionCalibrationFragment newInstance() {
        return new MotionCalibrationFragment();
    }

    public void setMotionCalibrationListener(OnMotionCalibrationListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_motion_calibration, container, false);
        mArea = (CheckBox) view.findViewById(R.id.motion_area);
        mSensitivity = (SeekBar) view.findViewById(R.id.motion_sensitivity);
        mStatus = (TextView) view.findViewById(R.id.motion_status);
        view.findViewById(R.id.motion_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Load runs after the view lookups so that its UI callback finds mArea and mSensitivity
        // already set.
        load();
        return view;
    }

    private void load() {
        final Device device = DeviceSingleton.INSTANCE.getSelectedDevice();
        if (device == null) {
            return;
        }
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // The area reads "<grid>,<zones>"; no zone means no area.
                Pair<String, Object> area = device.sendCommandGetValue("get_motion_area", null, null);
                // A reply value "1x1,00" splits into "1x1" and "00" and reads as on. "1x1," keeps
                // an empty second part and reads as off, as does no reply at all.
                String[] parts = area == null ? new String[0] : String.valueOf(area.getSecond()).split(",", 2);
                final boolean on = parts.length == 2 && !parts[1].trim().isEmpty();
                Pair<String, Object> level = device.sendCommandGetValue("get_motion_sensitivity", null, null);
                int value = -1;
                try {
                    // A missing or non-numeric reply leaves -1, and the UI step below skips it.
                    value = level == null ? -1 : Integer.parseInt(String.valueOf(level.getSecond()));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "sensitivity: " + level.getSecond());
                }
                final int sensitivity = value;
                AsyncPackage.runOnUiThread(MotionCalibrationFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        mArea.setChecked(on);
                        // The seek bar counts from 0, so sensitivity 3 shows as progress 2. Values
                        // below 1 leave the current position unchanged.
                        if (sensitivity >= 1) {
                            mSensitivity.setProgress(sensitivity - 1);
                        }
                    }
                });
            }
        });
    }

    private void save() {
        final Device device = DeviceSingleton.INSTANCE.getSelectedDevice();
        if (device == null) {
            return;
        }
        // Both view values are read here on the UI thread, before the background work starts.
        final boolean on = mArea.isChecked();
        // Progress 2 becomes sensitivity 3, the reverse of the shift in load.
        final int sensitivity = mSensitivity.getProgress() + 1;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // The && skips the sensitivity command when the area command fails. The
                // sensitivity goes out through sendCommandGetValue as "&value=3", and any failure
                // or missing reply gives EVENT_FAILED.
                final boolean ok = device.sendCommandGetSuccess(on ? AREA_ON : AREA_OFF, null, null)
                        && device.sendCommandGetSuccess("set_motion_sensitivity", sensitivity, null);
                Log.d(TAG, "area " + on + ", sensitivity " + sensitivity + " saved? " + ok);
                AsyncPackage.runOnUiThread(MotionCalibrationFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // Success means each command sent replied with the value 0, as
                        // sendCommandGetSuccess checks.
                        mStatus.setText(ok ? R.string.motion_saved : R.string.panel_no_answer);
                        if (mListener != null) {
                            mListener.onMotionCalibrationEvent(new MotionCalibrationEvent(ok ? EVENT_SAVED : EVENT_FAILED));
                        }
                    }
                });
            }
        });
    }
}
