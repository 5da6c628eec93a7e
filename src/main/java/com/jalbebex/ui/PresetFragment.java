/*
 * Lists the camera's preset positions and lets the user drive the camera to one or save a new one,
 * each through a device command run off the UI thread, with the outcome posted back to the UI.
 * mPresets holds the preset numbers in the order shown, so a list position indexes it directly,
 * and only code on the UI thread changes it.
 */
package com.jalbebex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * The camera's preset positions: tap one to turn the camera to it, or save the current position
 * as a new one.
 */
public class PresetFragment extends Fragment {
    private static final String TAG = "PresetFragment";

    private Device mDevice;
    private final List<Integer> mPresets = new ArrayList<Integer>();
    private ArrayAdapter<String> mAdapter;
    private TextView mStatus;
    private Button mSave;

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset, container, false);
        mStatus = (TextView) view.findViewById(R.id.preset_status);
        mSave = (Button) view.findViewById(R.id.preset_save);
        ListView list = (ListView) view.findViewById(R.id.preset_list);
        // The adapter holds only display strings; the numbers behind them stay in mPresets, in the
        // same order.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                goTo(mPresets.get(position));
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNew();
            }
        });
        // Loading starts each time the view is created; with no device set, nothing loads and the
        // save button keeps whatever visibility the layout gives it.
        load();
        return view;
    }

    private void load() {
        if (mDevice == null) {
            return;
        }
        // The device is captured so that the background work uses the one that was set when
        // loading began.
        final Device device = mDevice;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                Pair<String, Object> support = device.sendCommandGetValue("get_preset_support", null, null);
                // Support counts only when the reply's value is exactly the string "1"; no reply
                // or any other value means unsupported, and get_preset is then not asked.
                final boolean supported = support != null && "1".equals(support.getSecond());
                final List<Integer> presets = new ArrayList<Integer>();
                if (supported) {
                    Pair<String, Object> result = device.sendCommandGetValue("get_preset", null, null);
                    if (result != null) {
                        // The value is split on commas and each part is trimmed; zero, negative
                        // numbers and non-numbers are dropped, so "1, 3,x,0" gives [1, 3].
                        for (String s : String.valueOf(result.getSecond()).split(",")) {
                            try {
                                int n = Integer.parseInt(s.trim());
                                if (n > 0) {
                                    presets.add(n);
                                }
                            } catch (NumberFormatException e) {
                                // not a preset number
                            }
                        }
                    }
                }
                AsyncPackage.runOnUiThread(PresetFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // When presets are unsupported, a notice is shown and the list and save
                        // button are left untouched.
                        if (!supported) {
                            mStatus.setText(R.string.preset_not_supported);
                            return;
                        }
                        // The list is replaced, not merged, so a reload drops any presets the
                        // camera no longer reports.
                        mPresets.clear();
                        mPresets.addAll(presets);
                        showPresets();
                        mSave.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void showPresets() {
        // Rebuilds the adapter from mPresets and shows the count, or a no-presets notice when the
        // list is empty.
        mAdapter.clear();
        for (int n : mPresets) {
            mAdapter.add(getString(R.string.preset_item, n));
        }
        if (mPresets.isEmpty()) {
            mStatus.setText(R.string.preset_none);
        } else {
            mStatus.setText(getString(R.string.preset_count, mPresets.size()));
        }
    }

    private void goTo(final int preset) {
        final Device device = mDevice;
        // The moving status stays after a success; only a failed command replaces it with the
        // no-answer text.
        mStatus.setText(getString(R.string.preset_moving, preset));
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = device.sendCommandGetSuccess("move_preset", preset, null);
                Log.d(TAG, "move to preset " + preset + " ok? " + ok);
                if (!ok) {
                    AsyncPackage.runOnUiThread(PresetFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            mStatus.setText(R.string.panel_no_answer);
                        }
                    });
                }
            }
        });
    }

    /** Saves the current position under the next free preset number. */
    private void saveNew() {
        int max = 0;
        for (int n : mPresets) {
            max = Math.max(max, n);
        }
        // One above the largest known number, not the count: [1, 3] gives 4, and an empty list
        // gives 1.
        final int preset = max + 1;
        final Device device = mDevice;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = device.sendCommandGetSuccess("set_preset", preset, null);
                Log.d(TAG, "save preset " + preset + " ok? " + ok);
                AsyncPackage.runOnUiThread(PresetFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // The new number is added only once the camera confirms, so a failed save
                        // leaves the list unchanged.
                        if (ok) {
                            mPresets.add(preset);
                            showPresets();
                            mStatus.setText(getString(R.string.preset_saved, preset));
                        } else {
                            mStatus.setText(R.string.panel_no_answer);
                        }
                    }
                });
            }
        });
    }
}
