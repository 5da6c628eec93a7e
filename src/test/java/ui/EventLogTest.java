/*
 * Robolectric tests that drive MainActivity into a camera's event log, read rows through the list
 * adapter and click them, then check the Intent the activity queued instead of launching a player.
 * openLog and openLiveView create the shared MainActivity held in main, and openLiveView also
 * keeps its controller. nextStarted reads intents queued on that same activity, so each test opens
 * a screen before it clicks anything. The playback test builds FFMpegPlaybackActivity directly
 * from a hand-made Intent and reads the URL it played from the last log line under tag
 * FFMpegPlayback.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.CloudTestCase;
import com.jalbebex.HubbleApplication;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.ui.VideoViewFragment;
import com.sensor.ui.CameraSensorEventLogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import base.hubble.Models;
import base.hubble.constants.Streaming;
import cz.havlena.ffmpeg.ui.FFMpegPlaybackActivity;

/**
 * The event log (full screen and in the live view), its rows, the SD-card consent, clip playback
 * and the sensor camera's sensor types.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends CloudTestCase {
    /**
     * The activity under test, replaced by each openLog or openLiveView call and read afterwards
     * by nextStarted and the live-view tests.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.useWifi();
        // Removing the stored consent before each test makes the first SD-clip click show the
        // access dialog; a value left by an earlier test would skip it.
        HubbleApplication.AppConfig.remove("bool_agree_remote_sdcard_access");
        HubbleApplication.AppConfig.putBoolean("bool_use_remote_only", false);
    }

    /** The full-screen log of the camera, once its events have loaded. */
    private ListView openLog(String regId) {
        main = TestSupport.startMain();
        main.goToEventLog(device(regId));
        // Events arrive after goToEventLog returns, so this waits, with a limit of 10000, until
        // the list exists and holds at least one row; reading it earlier could give null or an
        // empty list.
        TestSupport.waitFor(() -> main.findViewById(R.id.event_log_list) != null
                && ((ListView) main.findViewById(R.id.event_log_list)).getCount() > 0, 10000);
        return (ListView) main.findViewById(R.id.event_log_list);
    }

    /**
     * Scans the adapter items in order and asks the adapter for the view at the first position
     * whose event id matches; when no item matches it throws an AssertionError carrying the id,
     * which fails the test.
     */
    private static View row(ListView list, String eventId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Models.TimelineEvent) list.getAdapter().getItem(i)).id.equals(eventId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(eventId);
    }

    private Intent nextStarted() {
        // Pops the next Intent that main started and Robolectric recorded without launching it;
        // this gives null when nothing is queued, which the consent test relies on after the user
        // declines.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void offlineCamerasLogShowsItsEventsNewestFirst() {
        ListView list = openLog(GARAGE);
        // GARAGE has three events, and position 0 holds the newest, so the first row is the sound
        // event with the 01:03:26 time.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Sound detected", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2026-07-31 01:03:26 UTC", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        // Rows of this camera take no clicks, unlike the motion rows in the tests below.
        assertFalse(first.isClickable());
    }

    @Test
    public void motionRowOpensPlaybackWithTheEventOnly() {
        View row = row(openLog(LIVING_ROOM), "1101");
        // A motion row on LIVING_ROOM uses SetupMotionViewClickListener, and its intent carries
        // only the event code and camera id, with no clip name or SD flag.
        assertTrue(shadowOf(row).getOnClickListener() instanceof SetupMotionViewClickListener);
        row.performClick();
        Intent intent = nextStarted();
        assertEquals(FFMpegPlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1101", intent.getStringExtra(Streaming.EXTRA_EVENT_CODE));
        assertEquals(LIVING_ROOM, intent.getStringExtra(Streaming.EXTRA_REGISTRATION_ID));
        assertFalse(intent.hasExtra(Streaming.EXTRA_CLIP_NAME));
        assertFalse(intent.hasExtra(Streaming.EXTRA_IS_CLIP_ON_SDCARD));
    }

    @Test
    public void doorMotionRowGoesThroughTheDoorListener() {
        View row = row(openLog(FRONT_DOOR), "2103");
        // The door-motion row on FRONT_DOOR has its own listener class but sends the same two
        // extras.
        assertTrue(shadowOf(row).getOnClickListener() instanceof SetupDoorMotionViewClickListener);
        row.performClick();
        Intent intent = nextStarted();
        assertEquals("2103", intent.getStringExtra(Streaming.EXTRA_EVENT_CODE));
        assertEquals(FRONT_DOOR, intent.getStringExtra(Streaming.EXTRA_REGISTRATION_ID));
    }

    @Test
    public void remoteSdClipAsksUntilAgreedThenCarriesTheSdExtras() {
        ListView list = openLog(LIVING_ROOM);
        // Event 1102 is a clip on the camera's SD card, so the click asks for remote access before
        // starting anything.
        row(list, "1102").performClick();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked.isShowing());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work posted by the button, so a player started late would still be caught by
        // the null check.
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted());

        // Declining stored no consent, so a second click asks again.
        row(list, "1102").performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = nextStarted();
        // After the user agrees, the intent names the clip, its checksum and the camera's SD URL,
        // and it marks the clip as on the SD card and the camera as not local.
        assertEquals("010066A4C1380A1B2CK7QX_20260731090533.flv", intent.getStringExtra(Streaming.EXTRA_CLIP_NAME));
        assertEquals("d250bec5de8403972a27872ff1579fe0", intent.getStringExtra(Streaming.EXTRA_MD5_SUM));
        assertEquals("http://127.0.0.2:80/sdcard/", intent.getStringExtra(Streaming.EXTRA_LOCAL_URL));
        assertTrue(intent.getBooleanExtra(Streaming.EXTRA_IS_CLIP_ON_SDCARD, false));
        assertFalse(intent.getBooleanExtra(Streaming.EXTRA_IS_LOCAL_CAMERA, true));

        row(list, "1102").performClick();
        // With consent now stored, a third click opens no new dialog, so the latest dialog is
        // still the accepted one, and playback starts at once.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(FFMpegPlaybackActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Builds and resumes a player for the intent, waits until its status reads Playing, takes the
     * event text it shows, then destroys it so the next call gets a fresh player.
     */
    private static String play(Intent intent) {
        ActivityController<FFMpegPlaybackActivity> player = Robolectric.buildActivity(FFMpegPlaybackActivity.class, intent).setup();
        TextView status = (TextView) player.get().findViewById(R.id.playback_status);
        TestSupport.waitFor(() -> status.getText().toString().equals("Playing"), 10000);
        String shown = ((TextView) player.get().findViewById(R.id.playback_event)).getText().toString();
        player.pause().stop().destroy();
        return shown;
    }

    /**
     * Walks every entry under FFMpegPlayback in order, so later plays overwrite earlier ones; this
     * gives null when no entry exists.
     */
    private static String lastPlayed() {
        String url = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FFMpegPlayback")) {
            url = item.msg;
        }
        return url;
    }

    @Test
    public void playbackPlaysAnSdClipFromTheCameraAndAnotherFromItsServerUrl() {
        Intent sd = new Intent(RuntimeEnvironment.getApplication(), FFMpegPlaybackActivity.class)
                .putExtra(Streaming.EXTRA_EVENT_CODE, "2101")
                .putExtra(Streaming.EXTRA_REGISTRATION_ID, FRONT_DOOR)
                .putExtra(Streaming.EXTRA_CLIP_NAME, "copy.flv")
                .putExtra(Streaming.EXTRA_LOCAL_URL, "http://127.0.0.3:80/sdcard/")
                .putExtra(Streaming.EXTRA_IS_CLIP_ON_SDCARD, true);
        assertEquals("Door motion\n2026-07-31 06:55:02 UTC", play(sd));
        assertEquals("Playing http://127.0.0.3:80/sdcard/copy.flv", lastPlayed());

        // This intent gives only the event code and camera, so the played URL comes from event
        // 2102's own data rather than from extras.
        Intent server = new Intent(RuntimeEnvironment.getApplication(), FFMpegPlaybackActivity.class)
                .putExtra(Streaming.EXTRA_EVENT_CODE, "2102")
                .putExtra(Streaming.EXTRA_REGISTRATION_ID, FRONT_DOOR);
        assertEquals("Motion detected\n2026-07-31 08:30:19 UTC", play(server));
        assertEquals("Playing http://127.0.0.3:80/sdcard/010086A4C1380D3E4FM2RT_20260731083019.flv", lastPlayed());
    }

    /**
     * Kept so a live-view test can rotate, pause, stop and destroy the same MainActivity it
     * opened.
     */
    private ActivityController<MainActivity> controller;

    /** The live view of the camera, once its lower panel is a log of the given class. */
    private VideoViewFragment openLiveView(String regId, Class<?> logClass) {
        // Emptying the device list makes the wait below pass only once the new activity has loaded
        // the cameras again.
        DeviceSingleton.INSTANCE.setDevices(new java.util.ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestSupport.waitFor(() -> !DeviceSingleton.INSTANCE.getDevices().isEmpty(), 10000);
        main.switchToCameraFragment(device(regId));
        // Commits the camera switch now, so findFragmentById finds the VideoViewFragment in
        // main_container.
        main.getSupportFragmentManager().executePendingTransactions();
        VideoViewFragment vvf = (VideoViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitForLog(vvf, logClass);
        return vvf;
    }

    private static void waitForLog(VideoViewFragment vvf, Class<?> logClass) {
        // The bottom holder's fragment must be exactly logClass, because equals on classes doesn't
        // match a subclass.
        TestSupport.waitFor(() -> vvf.getView() != null && logClass.equals(vvf.getChildFragmentManager()
                .findFragmentById(R.id.fragmentVideoView_bottomViewFragmentHolder).getClass()), 10000);
    }

    @Test
    public void switchingFromTheSensorCameraGivesThePlainLog() {
        // The sensor camera FRONT_DOOR gets CameraSensorEventLogFragment; switching to LIVING_ROOM
        // must replace it inside the same VideoViewFragment with the plain EventLogFragment.
        VideoViewFragment vvf = openLiveView(FRONT_DOOR, CameraSensorEventLogFragment.class);
        main.switchToSelectedCamera(device(LIVING_ROOM));
        waitForLog(vvf, EventLogFragment.class);
        controller.pause().stop().destroy();
    }

    @Test
    public void liveViewOfTheSensorCameraShowsItsLogAndTheSensorOverlay() {
        VideoViewFragment vvf = openLiveView(FRONT_DOOR, CameraSensorEventLogFragment.class);
        CameraSensorEventLogFragment log = (CameraSensorEventLogFragment) vvf.getChildFragmentManager()
                .findFragmentById(R.id.fragmentVideoView_bottomViewFragmentHolder);
        ListView list = (ListView) log.getView().findViewById(R.id.event_log_list);
        // Waits for FRONT_DOOR's three events before opening the sensors dialog.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000);

        log.getView().findViewById(R.id.event_log_sensors).performClick();
        // Picking the first sensor type fills the overlay with door-motion events only, so
        // 06:55:02 appears and the 08:30:19 motion event doesn't.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TextView overlay = (TextView) main.findViewById(R.id.sensor_overlay);
        TestSupport.waitFor(() -> overlay.getText().toString().contains("17:12:44"), 10000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getText().toString().startsWith("Door motion events"));
        assertTrue(overlay.getText().toString().contains("06:55:02"));
        assertFalse(overlay.getText().toString().contains("08:30:19"));

        log.getView().findViewById(R.id.event_log_sensors).performClick();
        AlertDialog sensors = ShadowAlertDialog.getLatestAlertDialog();
        // Applies a landscape configuration change while the sensors dialog is open; afterwards
        // the dialog must close and the overlay be hidden.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        TestSupport.waitFor(() -> !sensors.isShowing(), 5000);
        assertEquals(View.GONE, overlay.getVisibility());
        controller.pause().stop().destroy();
    }
}
