/*
 * Each time the view is created with a device set, asks the camera for its recording parameter on
 * a background thread and writes the answer, or a no-answer text, into the status view back on the
 * UI thread. Without a device the status keeps the layout's own text.
 */
package com.blinkhd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import kotlin.Pair;

/**
 * What the camera reports of its recording storage (get_recording_parameter).
 */
public class DeviceStorageFragment extends Fragment {
    private Device mDevice;
    private TextView mStatus;

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_storage, container, false);
        mStatus = (TextView) view.findViewById(R.id.storage_status);
        if (mDevice != null) {
            // Copied to a final local so the background task keeps the device given at this moment
            // even if setDevice replaces the field meanwhile.
            final Device device = mDevice;
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    // Blocks the worker until the camera answers or the call gives up; the first
                    // two arguments after the command are passed as null.
                    final Pair<String, Object> result = device.sendCommandGetValue("get_recording_parameter", null, null);
                    AsyncPackage.runOnUiThread(DeviceStorageFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            // A null pair means no answer; otherwise the pair's second element is
                            // formatted into the storage text, whatever its type.
                            if (result == null) {
                                mStatus.setText(R.string.panel_no_answer);
                            } else {
                                mStatus.setText(getString(R.string.storage_recording_parameter, result.getSecond()));
                            }
                        }
                    });
                }
            });
        }
        return view;
    }
}
