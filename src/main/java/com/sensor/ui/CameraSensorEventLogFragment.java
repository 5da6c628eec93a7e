/*
 * Adds a sensors button to the event log that opens a dialog of event names taken from the loaded
 * events; the chosen name goes to the parent fragment. The camera comes from setmSelectedCamera
 * and reaches the base class through getCamera. The dialog is kept in a field so it can be closed
 * when the view is destroyed.
 */
package com.sensor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;

import base.hubble.Models;
import ui.EventLogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The event log of a sensor camera, with a list of its sensor types (the names of its events).
 * Picking one hands the parent fragment the result (request 113, result 114, extra "sensor_type").
 */
public class CameraSensorEventLogFragment extends EventLogFragment {
    private static final String TAG = "CameraSensorEventLog";
    public static final int REQUEST_SENSOR_TYPE = 113;
    public static final int RESULT_SENSOR_TYPE = 114;

    private Device mSelectedCamera;
    private AlertDialog mSensorListDialog;

    /**
     * Until this is called, getCamera returns null.
     */
    public void setmSelectedCamera(Device device) {
        mSelectedCamera = device;
    }

    @Override
    protected Device getCamera() {
        return mSelectedCamera;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View sensors = view.findViewById(R.id.event_log_sensors);
        sensors.setVisibility(View.VISIBLE);
        sensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSensorListDialogue();
            }
        });
    }

    private void showSensorListDialogue() {
        List<String> types = new ArrayList<String>();
        // Collects each non-null alert_name once, in the order first seen: events named A, B, A
        // and null give [A, B].
        for (Models.TimelineEvent event : getEvents()) {
            if (event.alert_name != null && !types.contains(event.alert_name)) {
                types.add(event.alert_name);
            }
        }
        // The array is final, so the click handler resolves the tapped index against the same
        // names that are shown.
        final String[] items = types.toArray(new String[0]);
        mSensorListDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_log_sensor_types)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Sensor type " + items[which]);
                        Fragment parent = getParentFragment();
                        // Without a parent fragment, the choice is only logged.
                        if (parent != null) {
                            Intent data = new Intent();
                            data.putExtra("sensor_type", items[which]);
                            // Called directly rather than through an activity result, so it runs
                            // at once on the UI thread.
                            parent.onActivityResult(REQUEST_SENSOR_TYPE, RESULT_SENSOR_TYPE, data);
                        }
                    }
                })
                .show();
    }

    public void dismissSensorListDialogue() {
        // Can be called repeatedly: it dismisses only a dialog that is showing, and it always
        // clears the reference.
        if (mSensorListDialog != null && mSensorListDialog.isShowing()) {
            mSensorListDialog.dismiss();
        }
        mSensorListDialog = null;
    }

    @Override
    public void onDestroyView() {
        // Removed in landscape (or replaced): the list must not outlive it.
        dismissSensorListDialogue();
        super.onDestroyView();
    }
}
