/*
 * Keeps the last temperature in a field that outlives the view and writes it into each new view.
 * Every resume with a device set asks the camera on a background thread, parses the answer as a
 * float and hands it to the UI thread; a missing or non-numeric answer leaves the shown value
 * unchanged.
 */
package com.blinkhd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import kotlin.Pair;

/**
 * The temperature at the camera: the last known value at once, then the camera's reading.
 */
public class TemperatureFragment extends Fragment {
    private static final String TAG = "TemperatureFragment";

    private Device mDevice;
    /**
     * Shown until the camera answers; 25.0 unless something else was set.
     */
    private float mCurrentTemperature = 25.0f;
    private TextView mValue;

    public void setDevice(Device device) {
        mDevice = device;
    }

    public float getCurrentTemperature() {
        return mCurrentTemperature;
    }

    public void setCurrentTemperature(float temperature) {
        mCurrentTemperature = temperature;
        // Before the view exists or after it is gone only the field changes, and the next view
        // picks it up.
        if (mValue != null) {
            mValue.setText(getString(R.string.temperature_value, temperature));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature, container, false);
        mValue = (TextView) view.findViewById(R.id.temperature_value);
        // Writes the kept value into the freshly inflated view.
        setCurrentTemperature(mCurrentTemperature);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes setCurrentTemperature skip the text while there is no view.
        mValue = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDevice == null) {
            return;
        }
        final Device device = mDevice;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker until the camera answers or the call gives up.
                Pair<String, Object> result = device.sendCommandGetValue("value_temperature", null, null);
                if (result == null) {
                    return;
                }
                final float temperature;
                try {
                    // String.valueOf accepts any answer type: "21.5" or a number 21.5 both parse,
                    // while "n/a" or a null value is logged and dropped.
                    temperature = Float.parseFloat(String.valueOf(result.getSecond()));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "not a temperature: " + result.getSecond());
                    return;
                }
                AsyncPackage.runOnUiThread(TemperatureFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        setCurrentTemperature(temperature);
                    }
                });
            }
        });
    }
}
