/*
 * Keeps one screen on which either the camera list or a fragment container is visible, plus a text
 * overlay for sensor events. switchToDeviceList removes the container's fragment and refills the
 * adapter from the server in the background. Tapping a camera marks it selected in DeviceSingleton
 * and shows a VideoViewFragment; goToEventLog shows an EventLogFragment instead. Back and Up
 * return from the container to the list. Methods aimed at the live view look up the container's
 * fragment and do nothing unless it is a VideoViewFragment.
 */
package com.calrizo.blinkhd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.HubbleApplication;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.p2p.P2pManager;
import com.jalbebex.ui.VideoViewFragment;

import base.hubble.Models;
import base.hubble.database.DeviceProfile;
import ui.EventLogArrayAdapter;
import ui.EventLogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen: the camera list, and a container for a camera's live view or event log.
 */
public class MainActivity extends ActionBarActivity {
    private static final String TAG = "MainActivity";

    private ListView mCameraList;
    private View mContainer;
    private TextView mSensorOverlay;
    private String mOverlaySensorType;
    private CameraListArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mCameraList = (ListView) findViewById(R.id.camera_list);
        mContainer = findViewById(R.id.main_container);
        mSensorOverlay = (TextView) findViewById(R.id.sensor_overlay);

        mAdapter = new CameraListArrayAdapter(this, new ArrayList<Device>());
        mCameraList.setAdapter(mAdapter);
        // The same adapter object is handed to P2pManager, so the list on screen and that manager
        // share it.
        P2pManager.getInstance().setAdapter(mAdapter);
        mCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchToCameraFragment(mAdapter.getItem(position));
            }
        });

        // The default is true, so the tutorial opens on top unless this key was stored as false.
        if (HubbleApplication.AppConfig.getBoolean("com.jalbebex_should_show_tutorial", true)) {
            startActivity(new Intent(this, TutorialActivity.class));
        }
        // The list is shown first, and a fresh load starts on every creation.
        switchToDeviceList();
    }

    /**
     * Shows the camera list and loads the account's cameras from the server.
     */
    public void switchToDeviceList() {
        Fragment current = getCurrentFragment();
        if (current != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
        // Also clears mOverlaySensorType, so a sensor event load still running won't write into
        // the hidden overlay.
        notDisplayOverlaySensorEvents();
        mContainer.setVisibility(View.GONE);
        mCameraList.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle(R.string.app_brand);

        // Read on the UI thread, and captured by the background runnable.
        final String apiKey = Global.getApiKey(this);
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Device> devices = new ArrayList<Device>();
                String error = null;
                try {
                    // Any exception, even one thrown partway through the profiles, takes the error
                    // path, which returns before setDevices; the previous list stays in place.
                    for (DeviceProfile profile : base.hubble.meapi.Device.getOwnDevices(apiKey)) {
                        devices.add(new Device(profile));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Loading cameras failed: " + e.getMessage());
                    error = e.getMessage();
                }
                // error is reassigned above, so a final copy is needed for the inner class.
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The singleton's list is replaced before the adapter refills.
                        DeviceSingleton.INSTANCE.setDevices(devices);
                        mAdapter.clear();
                        mAdapter.addAll(devices);
                    }
                });
            }
        });
    }

    public void switchToCameraFragment(Device device) {
        // The selection is set before the fragment is built, so anything that reads
        // DeviceSingleton sees this camera.
        DeviceSingleton.INSTANCE.setSelectedDevice(device);
        VideoViewFragment fragment = VideoViewFragment.newInstance();
        fragment.setCamera(this, device);
        // The title reaches the action bar through onTitleChanged.
        setTitle(device.getProfile().getName());
        showInContainer(fragment);
    }

    public void switchToSelectedCamera(Device device) {
        Fragment current = getCurrentFragment();
        // With the container empty or showing the event log, nothing changes, not even the title.
        if (current instanceof VideoViewFragment) {
            setTitle(device.getProfile().getName());
            ((VideoViewFragment) current).setCamera(this, device);
            ((VideoViewFragment) current).switchToSelectedCamera();
        }
    }

    public void stopStreamingImmediately() {
        Fragment current = getCurrentFragment();
        if (current instanceof VideoViewFragment) {
            ((VideoViewFragment) current).stopLiveFragmentStreaming();
        }
    }

    public boolean isStreamingViaLocal() {
        Fragment current = getCurrentFragment();
        // False whenever no live view is in the container.
        return current instanceof VideoViewFragment && ((VideoViewFragment) current).isLocalStreaming();
    }

    /**
     * Shows the camera's event log over the whole screen.
     */
    public void goToEventLog(Device device) {
        // EventLogFragment gets no device argument; setUseSelectedDevice makes it rely on this
        // selection.
        DeviceSingleton.INSTANCE.setSelectedDevice(device);
        EventLogFragment fragment = new EventLogFragment();
        Bundle args = new Bundle();
        args.putString("apiKey", Global.getApiKey(this));
        fragment.setArguments(args);
        fragment.setUseSelectedDevice(true);
        setTitle(device.getProfile().getName());
        notDisplayOverlaySensorEvents();
        showInContainer(fragment);
    }

    /**
     * Shows over the screen the selected camera's events of the sensor type (an event name), as
     * loaded from the server.
     */
    public void displayOverlaySensorEvents(final String sensorType) {
        // The overlay shows the title at once; matching event times are appended when the server
        // answers.
        final String title = getString(R.string.sensor_events_overlay, sensorType);
        // Remembered so that the later UI-thread callback can tell whether the overlay still shows
        // this type.
        mOverlaySensorType = sensorType;
        mSensorOverlay.setText(title);
        mSensorOverlay.setVisibility(View.VISIBLE);

        final Device device = DeviceSingleton.INSTANCE.getSelectedDevice();
        // With no selected camera the overlay keeps just its title.
        if (device == null) {
            return;
        }
        final String apiKey = Global.getApiKey(this);
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final StringBuilder text = new StringBuilder(title);
                try {
                    for (Models.TimelineEvent event : base.hubble.meapi.Device.getEvents(apiKey,
                            device.getProfile().getRegistrationId())) {
                        // Only exact alert_name matches are kept, one formatted time per line; for
                        // example, two matching events give the title followed by two time lines.
                        if (sensorType.equals(event.alert_name)) {
                            text.append('\n').append(EventLogArrayAdapter.formatTime(event.time));
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Loading sensor events failed: " + e.getMessage());
                    // On failure the overlay keeps the title alone.
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Still the type shown (not hidden or replaced meanwhile).
                        if (sensorType.equals(mOverlaySensorType)) {
                            mSensorOverlay.setText(text);
                        }
                    }
                });
            }
        });
    }

    public void notDisplayOverlaySensorEvents() {
        // Setting null makes any pending result from displayOverlaySensorEvents be dropped by its
        // type check.
        mOverlaySensorType = null;
        mSensorOverlay.setVisibility(View.GONE);
    }

    /**
     * Up, like Back, leaves a camera's live view or event log for the camera list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handled while a fragment fills the container; on the list, Up goes to the base
        // class.
        if (item.getItemId() == android.R.id.home && getCurrentFragment() != null) {
            switchToDeviceList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With the list showing, Back takes the default behaviour.
        if (getCurrentFragment() != null) {
            switchToDeviceList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * VideoViewFragment sets the bar's title itself, after which the bar no longer follows the
     * window title: each title set here is put in the bar too.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Guards against an activity without a support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private Fragment getCurrentFragment() {
        // Null when the container holds no fragment; every "something is shown" check here relies
        // on that.
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void showInContainer(Fragment fragment) {
        mCameraList.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        // replace drops the previous fragment and adds no back stack entry, so returning is left
        // to onBackPressed and Up.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }
}
