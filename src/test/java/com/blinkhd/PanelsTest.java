/*
 * Robolectric tests for the live view's lower panels against one camera object taken from the
 * cloud of CloudTestCase. openCamera prepares every test: Wi-Fi, the LIVING_ROOM camera at 720p,
 * an emptied device list, then MainActivity and the camera's VideoViewFragment. A test opens a
 * panel by calling the fragment's handler, such as onPan or onPreset, directly, then takes the
 * panel from the bottom holder through panel() and drives its views. It checks either the views or
 * the camera's state and command log. Waits go through TestSupport.waitFor with time limits
 * because the camera answers on its own thread.
 */
package com.blinkhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blinkhd.playback.LiveFragment;
import com.calrizo.blinkhd.ui.CameraSettingsFragment;
import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.CloudTestCase;
import com.jalbebex.HubbleApplication;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.motioncalibration.MotionCalibrationFragment;
import com.jalbebex.stubs.CameraStub;
import com.jalbebex.ui.PanTiltFragment;
import com.jalbebex.ui.PresetFragment;
import com.jalbebex.ui.VideoViewFragment;

import impl.hubble.P2pCommunicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each lower panel of the live view, opened from its menu handler, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest extends CloudTestCase {
    /**
     * Camera object for LIVING_ROOM: tests write its state map before a panel reads it, and read
     * its command log afterwards.
     */
    private CameraStub camera;
    private ActivityController<MainActivity> controller;
    /**
     * The camera's VideoViewFragment, whose menu handlers the tests call to open panels.
     */
    private VideoViewFragment vvf;

    @Before
    public void openCamera() {
        TestSupport.useWifi();
        HubbleApplication.AppConfig.putBoolean("bool_use_remote_only", false);
        HubbleApplication.AppConfig.putString("LOCAL_IP_OVERRIDE", "");
        camera = cloud.camera(LIVING_ROOM);
        camera.state().put("resolution", "720p");
        // Emptied so that the wait below passes only after MainActivity has loaded the devices
        // again.
        DeviceSingleton.INSTANCE.setDevices(new ArrayList<Device>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> !DeviceSingleton.INSTANCE.getDevices().isEmpty(), 10000);
        controller.get().switchToCameraFragment(device(LIVING_ROOM));
        // Runs the queued fragment transaction so that the lookup below finds the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        vvf = (VideoViewFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @After
    public void closeCamera() {
        // Takes the activity through its whole teardown after each test.
        controller.pause().stop().destroy();
    }

    private <T extends Fragment> T panel(Class<T> type) {
        // Commits the handler's pending transaction before the lookup; the failure message names
        // whatever fragment was found instead.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = vvf.getChildFragmentManager().findFragmentById(R.id.fragmentVideoView_bottomViewFragmentHolder);
        assertTrue("panel " + f, type.isInstance(f));
        return type.cast(f);
    }

    /** The live view, once its stream plays. */
    private LiveFragment playingLive() {
        // Polls for up to 15000 ms until the player exists and reports that it is playing.
        TestSupport.waitFor(() -> {
            LiveFragment live = (LiveFragment) vvf.getChildFragmentManager().findFragmentById(R.id.liveViewFragmentHolder);
            return live != null && live.getFFMpegMovieViewAndroid() != null && live.getFFMpegMovieViewAndroid().isPlaying();
        }, 15000);
        return (LiveFragment) vvf.getChildFragmentManager().findFragmentById(R.id.liveViewFragmentHolder);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single touch at (1, 1), with its down time and event time both set to now; only the
        // action differs between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static TextView text(Fragment f, int id) {
        return (TextView) f.getView().findViewById(id);
    }

    /** Waits until the camera has logged these commands, in this order, after the first `from` entries. */
    private void waitForLog(final int from, final String... commands) {
        // Entries are matched as a subsequence. For "move_left", "lr_stop", a log reading
        // move_left, another command, lr_stop passes because entries in between are skipped, but
        // the reverse order fails.
        TestSupport.waitFor(() -> {
            List<String> log = new ArrayList<>(camera.log()); // the camera's thread may add to the log meanwhile
            int i = 0;
            // from is the log size taken before the actions, so commands logged earlier cannot
            // satisfy the wait.
            for (String entry : log.subList(from, log.size())) {
                if (i < commands.length && entry.equals(commands[i])) {
                    i++;
                }
            }
            return i == commands.length;
        }, 10000);
    }

    @Test
    public void panTiltArrowsMoveAndReleaseStops() {
        vvf.onPan(true);
        View view = panel(PanTiltFragment.class).getView();
        int from = camera.log().size();
        touch(view.findViewById(R.id.pan_tilt_left), MotionEvent.ACTION_DOWN);
        touch(view.findViewById(R.id.pan_tilt_left), MotionEvent.ACTION_UP);
        touch(view.findViewById(R.id.pan_tilt_up), MotionEvent.ACTION_DOWN);
        touch(view.findViewById(R.id.pan_tilt_up), MotionEvent.ACTION_UP);
        // Each press sends a move and each release sends the matching stop, in this order.
        waitForLog(from, "move_left", "lr_stop", "move_forward", "fb_stop");
    }

    @Test
    public void presetsAreListedReachedAndSaved() {
        // Two stored presets, "1,2", should show two rows, the second reading "Preset 2".
        camera.state().put("preset_point", "1,2");
        vvf.onPreset(true);
        PresetFragment preset = panel(PresetFragment.class);
        ListView list = (ListView) preset.getView().findViewById(R.id.preset_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("Preset 2", list.getAdapter().getItem(1));
        int from = camera.log().size();
        // Position 1 is the second row, sent as move_preset_point=2; saving then adds preset 3 and
        // the list grows to three rows.
        list.performItemClick(null, 1, 1);
        waitForLog(from, "move_preset_point=2");
        preset.getView().findViewById(R.id.preset_save).performClick();
        waitForLog(from, "set_preset_point=3");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000);
        assertEquals("Saved as preset 3", text(preset, R.id.preset_status).getText().toString());
    }

    @Test
    public void talkbackSendsTheMicWhileHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        vvf.onMic(true);
        TalkbackFragment talkback = panel(TalkbackFragment.class);
        View button = talkback.getView().findViewById(R.id.talkback_button);
        // Over a P2P session the player's channel carries the audio, as VideoViewFragment hands it on.
        P2pCommunicationManager.getInstance().updateP2pCommHandler(playingLive().getFFMpegMovieViewAndroid().getFFMpegPlayer());
        // The first hold runs with the player's P2P handler set; the audio counts as sent only
        // once the camera's talkback byte total grows.
        long p2pBefore = camera.talkbackBytes();
        touch(button, MotionEvent.ACTION_DOWN);
        TestSupport.waitFor(() -> camera.talkbackBytes() > p2pBefore, 10000);
        touch(button, MotionEvent.ACTION_UP);
        // Cleared, so the second hold must reach the camera without the player's channel.
        P2pCommunicationManager.getInstance().updateP2pCommHandler(null);

        long before = camera.talkbackBytes();
        touch(button, MotionEvent.ACTION_DOWN);
        TestSupport.waitFor(() -> camera.talkbackBytes() > before, 10000);
        touch(button, MotionEvent.ACTION_UP);
        talkback.disconnectTalkback();
    }

    @Test
    public void temperatureShowsTheCamerasReading() {
        camera.state().put("temperature", "21.5");
        vvf.onTemperature(true);
        TemperatureFragment temperature = panel(TemperatureFragment.class);
        // 21.5 has an exact float value, so comparing with == works once the reading arrives.
        TestSupport.waitFor(() -> temperature.getCurrentTemperature() == 21.5f, 10000);
        assertEquals("21.5 °C", text(temperature, R.id.temperature_value).getText().toString());
    }

    @Test
    public void melodyPlaysStopsAndStaysMarked() {
        vvf.onMelody(true);
        int from = camera.log().size();
        ListView list = (ListView) panel(MelodyFragment.class).getView().findViewById(R.id.melody_list);
        // Five melodies are listed; position 2 is the third, logged as "melody3".
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        // Closing and reopening the panel checks that the melody playing is still marked
        // afterwards.
        vvf.onMelody(false);
        vvf.onMelody(true);
        MelodyFragment melody = panel(MelodyFragment.class);
        list = (ListView) melody.getView().findViewById(R.id.melody_list);
        assertEquals(2, list.getCheckedItemPosition());
        // Stop must log "melodystop" after "melody3" and clear the mark.
        melody.getView().findViewById(R.id.melody_stop).performClick();
        waitForLog(from, "melody3", "melodystop");
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
    }

    @Test
    public void recordingWritesTheStreamAndSnapshotsAFrame() throws Exception {
        playingLive();
        vvf.onRecord(true);
        RecordingFragment recording = panel(RecordingFragment.class);
        View record = recording.getView().findViewById(R.id.recording_record);
        record.performClick();
        assertTrue(recording.isRecording());
        // The "mm:ss" timer compares as a string: "00:02" and later pass and "00:01" fails,
        // waiting up to 10000 ms.
        TestSupport.waitFor(() -> text(recording, R.id.recording_time).getText().toString().compareTo("00:02") >= 0, 10000);
        record.performClick();
        assertEquals("Record", text(recording, R.id.recording_record).getText().toString());
        // The clip is the newest file in the public Movies folder.
        File clip = newest(Environment.DIRECTORY_MOVIES);
        assertTrue(clip.getName().startsWith("Living_Room_"));
        // Splitting on "frame " gives more than 10 pieces only when the text holds "frame " at
        // least 10 times.
        assertTrue(new String(Files.readAllBytes(clip.toPath()), "UTF-8").split("frame ").length > 10);

        recording.getView().findViewById(R.id.recording_snapshot).performClick();
        // The snapshot must be the newest file in Pictures and end in ".jpg".
        assertTrue(newest(Environment.DIRECTORY_PICTURES).getName().endsWith(".jpg"));
    }

    private static File newest(String folder) {
        File newest = null;
        File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
        // A missing folder lists as null and is treated as empty, so the assertion below reports
        // it.
        for (File f : files == null ? new File[0] : files) {
            // With >=, the later of two files with equal times wins.
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        assertTrue("no file in " + folder, newest != null);
        return newest;
    }

    @Test
    public void storageShowsTheRecordingParameter() {
        vvf.onStorage(true);
        DeviceStorageFragment storage = panel(DeviceStorageFragment.class);
        // Passes once the status line ends in ": 01", within 10000 ms.
        TestSupport.waitFor(() -> text(storage, R.id.storage_status).getText().toString().endsWith(": 01"), 10000);
    }

    @Test
    public void settingsShowAndChangeTheCamerasValues() {
        camera.state().put("brightness", "4");
        camera.state().put("spk_volume", "50");
        vvf.onSettings(true);
        CameraSettingsFragment settings = panel(CameraSettingsFragment.class);
        // Each setting is a row found by its tag: child 1 shows the value, and children 2 and 3
        // are pressed to change it.
        ViewGroup brightness = (ViewGroup) settings.getView().findViewWithTag("brightness");
        ViewGroup volume = (ViewGroup) settings.getView().findViewWithTag("spk_volume");
        TestSupport.waitFor(() -> "4".contentEquals(((TextView) brightness.getChildAt(1)).getText())
                && "50".contentEquals(((TextView) volume.getChildAt(1)).getText()), 10000);
        brightness.getChildAt(3).performClick();
        // Child 3 raises brightness from 4 to 5 and child 2 lowers volume from 50 to 40; both the
        // screen and the camera's state must then show the new values.
        volume.getChildAt(2).performClick();
        TestSupport.waitFor(() -> "5".contentEquals(((TextView) brightness.getChildAt(1)).getText())
                && "40".contentEquals(((TextView) volume.getChildAt(1)).getText()), 10000);
        assertEquals("5", camera.state().get("brightness"));
        assertEquals("40", camera.state().get("spk_volume"));
    }

    @Test
    public void motionCalibrationShowsAndSavesAreaAndSensitivity() {
        camera.state().put("motion_sensitivity", "3");
        vvf.onMotionCalibration(true);
        MotionCalibrationFragment motion = panel(MotionCalibrationFragment.class);
        CheckBox area = (CheckBox) motion.getView().findViewById(R.id.motion_area);
        SeekBar sensitivity = (SeekBar) motion.getView().findViewById(R.id.motion_sensitivity);
        // Sensitivity "3" shows as progress 2, one below the camera's value, so progress 4 is
        // saved as 5.
        TestSupport.waitFor(() -> area.isChecked() && sensitivity.getProgress() == 2, 10000);
        int from = camera.log().size();
        area.setChecked(false);
        sensitivity.setProgress(4);
        motion.getView().findViewById(R.id.motion_save).performClick();
        // Unchecking the area must send set_motion_area before the sensitivity.
        waitForLog(from, "set_motion_area", "set_motion_sensitivity=5");
        TestSupport.waitFor(() -> text(motion, R.id.motion_status).getText().length() > 0, 10000);
        assertEquals("Motion detection saved", text(motion, R.id.motion_status).getText().toString());
    }
}
