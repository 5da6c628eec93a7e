/*
 * Builds one row per index of the parallel NAMES, LABELS, STEPS and MAXIMA arrays, and keeps each
 * row's value TextView in mValues at the same index. Creating the view reads every setting from
 * the camera in the background and shows each answer on the UI thread. The minus and plus buttons
 * parse the value shown, step and clamp it, then send set_ and get_ for that name and show what
 * comes back. The camera is the parent's selected device when the parent implements
 * ILiveFragmentCallback, otherwise the app-wide selected one.
 */
package com.calrizo.blinkhd.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import kotlin.Pair;

/**
 * A few camera settings, one row each: the value the camera reports (get_x) and -/+ buttons that
 * write a new one (set_x). Each row is tagged with its setting name.
 */
public class CameraSettingsFragment extends Fragment {
    private static final String TAG = "CameraSettingsFragment";
    /**
     * The four arrays are read at the same index, so a new setting needs an entry in each; mValues
     * takes its size from NAMES.
     */
    private static final String[] NAMES = {"brightness", "contrast", "spk_volume", "night_vision"};
    private static final int[] LABELS = {R.string.settings_brightness, R.string.settings_contrast,
            R.string.settings_volume, R.string.settings_night_vision};
    /**
     * Step per press and upper bound per setting; the lower bound is 0 for all. Example:
     * spk_volume shown as 95, plus gives 105, clamped to 100.
     */
    private static final int[] STEPS = {1, 1, 10, 1};
    private static final int[] MAXIMA = {8, 8, 100, 2};

    /**
     * Stays null until setParentFragment runs; getDevice then falls back to DeviceSingleton.
     */
    private Fragment mParent;
    private final TextView[] mValues = new TextView[NAMES.length];

    /** The live view this panel belongs to; its selected camera is the one set. */
    public void setParentFragment(Fragment parent) {
        mParent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_settings, container, false);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.settings_rows);
        for (int i = 0; i < NAMES.length; i++) {
            rows.addView(makeRow(i));
            // makeRow has already stored mValues[i], so the answer that show writes later has a
            // TextView to land in.
            read(i);
        }
        return view;
    }

    private View makeRow(final int i) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setTag(NAMES[i]);
        TextView label = new TextView(getActivity());
        label.setText(LABELS[i]);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mValues[i] = new TextView(getActivity());
        // Placeholder that parseInt rejects, so change ignores presses until a number has been
        // shown.
        mValues[i].setText("…");
        row.addView(mValues[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button minus = new Button(getActivity());
        minus.setText(R.string.settings_minus);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // i is final, so each listener keeps its own row index.
                change(i, -STEPS[i]);
            }
        });
        row.addView(minus);
        Button plus = new Button(getActivity());
        plus.setText(R.string.settings_plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change(i, STEPS[i]);
            }
        });
        row.addView(plus);
        return row;
    }

    private Device getDevice() {
        // A null or unrelated parent fails instanceof and falls through to the singleton.
        if (mParent instanceof ILiveFragmentCallback) {
            return ((ILiveFragmentCallback) mParent).getSelectedDevice();
        }
        return DeviceSingleton.INSTANCE.getSelectedDevice();
    }

    /** Asks the camera for setting i and shows it. */
    private void read(final int i) {
        final Device device = getDevice();
        // With no camera the row keeps its placeholder, and its buttons stay inert.
        if (device == null) {
            return;
        }
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // A null pair shows the no-answer text; otherwise the pair's second element is
                // shown through String.valueOf.
                Pair<String, Object> result = device.sendCommandGetValue("get_" + NAMES[i], null, null);
                show(i, result == null ? null : String.valueOf(result.getSecond()));
            }
        });
    }

    /** Writes the shown value of setting i plus delta, within 0..max, then reads it back. */
    private void change(final int i, int delta) {
        final Device device = getDevice();
        final int current;
        try {
            // The step works on the text on screen, not on a stored number, so the placeholder or
            // the no-answer text makes this throw and return.
            current = Integer.parseInt(mValues[i].getText().toString());
        } catch (NumberFormatException e) {
            return; // not read yet
        }
        // Example: night_vision shown as 2, plus gives min(2, 3) = 2, equal to current, so nothing
        // is sent. Brightness 0, minus gives max(0, -1) = 0, also a no-op.
        final int value = Math.max(0, Math.min(MAXIMA[i], current + delta));
        // Both a missing camera and an unchanged value stop here, before any command.
        if (device == null || value == current) {
            return;
        }
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // The set result is only logged; the get that follows decides the shown value, so
                // a refused set shows the camera's unchanged setting.
                boolean ok = device.sendCommandGetSuccess("set_" + NAMES[i], value, null);
                Log.d(TAG, "set_" + NAMES[i] + " " + value + " ok? " + ok);
                Pair<String, Object> result = device.sendCommandGetValue("get_" + NAMES[i], null, null);
                show(i, result == null ? null : String.valueOf(result.getSecond()));
            }
        });
    }

    private void show(final int i, final String value) {
        // The answer arrives on a background thread, and the TextView is only touched inside this
        // UI-thread runnable.
        AsyncPackage.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                mValues[i].setText(value == null ? getString(R.string.panel_no_answer) : value);
            }
        });
    }
}
