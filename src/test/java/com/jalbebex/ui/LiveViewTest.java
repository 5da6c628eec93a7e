package com.jalbebex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blinkhd.playback.LiveFragment;
import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;
import com.jalbebex.CloudTestCase;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.registration.Util;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import ui.EventLogFragment;
import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

/**
 * The live view as the app joins it: the camera list, VideoViewFragment, LiveFragment and the player, with the
 * cloud and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends CloudTestCase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.useWifi();
        SecureConfig settings = HubbleApplication.AppConfig;
        settings.putBoolean("bool_use_remote_only", false);
        settings.putString("LOCAL_IP_OVERRIDE", "");
        settings.putBoolean("debug_enabled", true);
        settings.putBoolean("mute" + LIVING_ROOM, false);
        settings.putBoolean("mute" + FRONT_DOOR, false);
        cloud.camera(LIVING_ROOM).state().put("resolution", "720p");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        DeviceSingleton.INSTANCE.setDevices(new ArrayList<Device>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Taps the camera's row in the camera list. */
    private void open(String name) {
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Device) list.getAdapter().getItem(i)).getProfile().getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private VideoViewFragment vvf() {
        return (VideoViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private LiveFragment live() {
        return (LiveFragment) vvf().getChildFragmentManager().findFragmentByTag("FFMpegPlayer");
    }

    private View find(int id) {
        return vvf().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private List<String> played() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FFMpegMovieView")) {
            if (item.msg.startsWith("play ")) {
                urls.add(item.msg.substring(5));
            }
        }
        return urls;
    }

    private String lastPlayed() {
        List<String> urls = played();
        return urls.get(urls.size() - 1);
    }

    private void waitForPicture(String size) {
        TestSupport.waitFor(() -> vvf() != null && live() != null && live().getFFMpegMovieViewAndroid() != null
                && live().getFFMpegMovieViewAndroid().isPlaying() && text(R.id.textResolution).equals(size), 15000);
    }

    private void click(LiveMenuItem item) {
        ListView menu = (ListView) live().getView().findViewById(R.id.live_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * (i & 2), t + 100 * i, actions[i], 100, 100, 0));
        }
    }

    /** Two fingers on the view spread apart to each span in turn (px); returns the video's width after each. */
    private int[] pinch(View view, int... spans) {
        long t = SystemClock.uptimeMillis();
        int[] widths = new int[spans.length];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200 - spans[0] / 2, 100, 0));
        for (int i = 0; i < spans.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(fingers(t, t + 50 * i, action, spans[i]));
            widths[i] = live().getFFMpegMovieViewAndroid().getLayoutParams().width;
        }
        view.dispatchTouchEvent(fingers(t, t + 50 * spans.length,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[spans.length - 1]));
        return widths;
    }

    private static MotionEvent fingers(long down, long time, int action, int span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -span : span) / 2f;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void tap(View view) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));
    }

    @Test
    public void localViewShowsTheCameraStreamAndSavesASnapshot() {
        new File(Util.getLatestSnapshotPath(LIVING_ROOM)).delete();
        start();
        open("Living Room");
        waitForPicture("1280x720");
        assertEquals("rtsp://user:pass@127.0.0.2:6667/blinkhd", lastPlayed());
        assertEquals(View.INVISIBLE, find(R.id.tv_connection_status).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.videoView_hubbleSpinner).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.layout_frame_video).getVisibility());
        TestSupport.waitFor(() -> text(R.id.textBitrate).endsWith(" kbps") && text(R.id.textFrameRate).matches("L [1-9]\\d*"), 5000);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TestSupport.waitFor(() -> Util.isLatestSnapshotAvailable(LIVING_ROOM), 5000);
        vvf().toggleDebugUIElements(false);
        assertEquals(View.GONE, find(R.id.layout_frame_video).getVisibility());
    }

    @Test
    public void remoteViewPlaysTheRelayStream() {
        TestSupport.useMobileData();
        start();
        open("Living Room");
        waitForPicture("1280x720");
        assertEquals("rtmp://127.0.0.2:6667/blinkhd/" + LIVING_ROOM, lastPlayed());
        assertTrue(text(R.id.textFrameRate).startsWith("R "));
    }

    @Test
    public void remoteViewTimesOutAndCanGoOnWithoutAsking() throws Exception {
        HubbleApplication.AppConfig.putBoolean("should_video_view_timeout", true);
        TestSupport.useMobileData();
        start();
        open("Living Room");
        waitForPicture("1280x720");
        // The 15-minute timer's task, run now: the count-down, then the stream stops and the dialog asks.
        Constructor<?> timeoutTask = Class.forName(VideoViewFragment.class.getName() + "$VideoTimeoutTask")
                .getDeclaredConstructor(VideoViewFragment.class);
        timeoutTask.setAccessible(true);
        ((TimerTask) timeoutTask.newInstance(vvf())).run();
        TestSupport.waitFor(() -> vvf().getChildFragmentManager().findFragmentByTag("Dialog_Change_Camera_Name") != null, 20000);
        assertFalse(live().getFFMpegMovieViewAndroid().isPlaying());
        int plays = played().size();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) vvf().getChildFragmentManager()
                .findFragmentByTag("Dialog_Change_Camera_Name")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPicture("1280x720");
        assertTrue(played().size() > plays);
        assertFalse(HubbleApplication.AppConfig.getBoolean("should_video_view_timeout", true));
    }

    @Test
    public void unavailableCameraOpensItsEventLog() {
        TestSupport.useMobileData();
        start();
        open("Garage");
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof EventLogFragment, 10000);
        assertEquals("Camera is offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedStreamReconnectsLocallyWithTheIpOverride() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        VideoViewFragment.setIPOverrideSetting(main, "127.0.0.3");
        cloud.camera(LIVING_ROOM).answer("action=command&command=set_resolution&value=720p");
        waitForPicture("1920x1080");
        assertEquals("rtsp://user:pass@127.0.0.3:6667/blinkhd", lastPlayed());
    }

    private static void joinWifi(WifiManager wm, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    @Test
    public void aChangedWifiIsScannedForAndRejoined() {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        joinWifi(wm, "Home");
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wm.addNetwork(home);
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -40, 2412)));
        start();
        open("Living Room");
        waitForPicture("1280x720");
        int plays = played().size();
        joinWifi(wm, "Cafe");
        cloud.camera(LIVING_ROOM).answer("action=command&command=set_resolution&value=720p");
        TestSupport.waitFor(() -> shadowOf(wm).getLastEnabledNetwork() != null, 15000);
        joinWifi(wm, "Home");
        TestSupport.waitFor(() -> played().size() > plays && live().getFFMpegMovieViewAndroid().isPlaying(), 15000);
        assertEquals("rtsp://user:pass@127.0.0.2:6667/blinkhd", lastPlayed());
    }

    @Test
    public void aStreamStalledPastThirtySecondsReconnects() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        int plays = played().size();
        cloud.camera(LIVING_ROOM).state().put("stream_stall", "1");
        TestSupport.waitFor(() -> played().size() > plays, 45000);
        cloud.camera(LIVING_ROOM).state().remove("stream_stall");
        assertEquals("Video timeout task completed...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapPinchAndZoomBarScaleTheVideo() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        FFMpegMovieViewAndroid movie = live().getFFMpegMovieViewAndroid();
        SeekBar bar = live().getSeekBar();
        int width = movie.getLayoutParams().width;
        doubleTap(find(R.id.content_frame));
        assertEquals(50, bar.getProgress());
        assertEquals(3 * width, movie.getLayoutParams().width);
        // A drag pans the zoomed video by how far the finger moved from where it went down.
        ShadowLooper.idleMainLooper();
        HorizontalScrollView hScroll = (HorizontalScrollView) find(R.id.hscroll);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            find(R.id.content_frame).dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, actions[i], i == 0 ? 300 : 200, 100, 0));
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        hScroll.computeScroll();
        assertEquals(100, hScroll.getScrollX());
        doubleTap(find(R.id.content_frame));
        assertEquals(0, bar.getProgress());
        assertEquals(width, movie.getLayoutParams().width);

        // The pinch starts once the fingers have moved past the slop (at 220 px): 220 -> 300 is x1.36.
        int[] widths = pinch(find(R.id.content_frame), 180, 220, 260, 300);
        assertTrue(widths[2] > widths[1] && widths[3] > widths[2]);
        assertEquals(300f / 220, widths[3] / (float) width, 0.02f);

        click(LiveMenuItem.ZOOM);
        assertEquals(View.VISIBLE, bar.getVisibility());
        t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() - 1, 5, 0));
        assertEquals(100, bar.getProgress());
        assertEquals(5 * width, movie.getLayoutParams().width); // the zoom bar's rule: scale 5 * progress / 100
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void upAndBackLeaveTheLiveViewForTheCameraList() {
        start();
        open("Living Room");
        assertEquals("Living Room", main.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertOnCameraList();
        open("Front Door");
        assertEquals("Front Door", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        assertOnCameraList();
    }

    private void assertOnCameraList() {
        ShadowLooper.idleMainLooper();
        assertNull(vvf());
        assertEquals(View.VISIBLE, main.findViewById(R.id.camera_list).getVisibility());
        assertEquals(main.getString(R.string.app_brand), main.getSupportActionBar().getTitle());
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void singleTapTogglesFullScreen() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        View menu = live().getView().findViewById(R.id.live_menu);
        tap(live().getView());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(live().isFullScreen());
        assertEquals(View.GONE, menu.getVisibility());
        tap(live().getView());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(live().isFullScreen());
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void landscapeRefusesSettingsAndStorage() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        click(LiveMenuItem.SETTINGS);
        assertEquals(LiveMenuItem.SETTINGS, live().getMenuAdapter().getPressedItem());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("Settings are not available in landscape", ShadowToast.getTextOfLatestToast());
        assertNull(live().getMenuAdapter().getPressedItem());
        click(LiveMenuItem.STORAGE);
        assertEquals("Device storage cannot be viewed in landscape", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraSwitcherInLandscapeOpensAnotherCamera() {
        RuntimeEnvironment.setQualifiers("+land");
        start();
        open("Living Room");
        waitForPicture("1280x720");
        find(R.id.imgButtonShowCamList).performClick();
        CameraListSquare square = (CameraListSquare) find(R.id.camera_list_square);
        assertEquals(View.VISIBLE, square.getVisibility());
        assertEquals(2, square.getChildCount());
        Button front = (Button) square.getChildAt(0);
        assertEquals("Front Door", front.getText());
        front.performClick();
        waitForPicture("1920x1080");
        assertEquals("rtsp://user:pass@127.0.0.3:6667/blinkhd", lastPlayed());
        assertEquals(FRONT_DOOR, DeviceSingleton.INSTANCE.getSelectedDevice().getProfile().getRegistrationId());
    }

    @Test
    public void muteIsSavedPerCamera() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        click(LiveMenuItem.MUTE);
        assertTrue(HubbleApplication.AppConfig.getBoolean("mute" + LIVING_ROOM, false));
        main.switchToDeviceList();
        open("Front Door");
        waitForPicture("1920x1080");
        assertFalse(LiveMenuItem.MUTE.getPressed());
        main.switchToDeviceList();
        open("Living Room");
        waitForPicture("1280x720");
        assertTrue(LiveMenuItem.MUTE.getPressed());
    }

    @Test
    public void flingMovesThePanTiltCameraPast70Pixels() throws Exception {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        List<String> log = cloud.camera(LIVING_ROOM).log();
        int from = log.size();
        int[][] moves = {{71, 0}, {70, 0}, {-71, 0}, {0, 71}, {0, 70}, {0, -71}};
        for (int[] d : moves) {
            vvf().onFling(event(MotionEvent.ACTION_DOWN, 200, 200), event(MotionEvent.ACTION_UP, 200 - d[0], 200 - d[1]), 0, 0);
        }
        TestSupport.waitFor(() -> moves(log, from).size() >= 4, 10000);
        Thread.sleep(500); // a fling of 70 px or less would have been sent by now
        List<String> sent = moves(log, from);
        java.util.Collections.sort(sent);
        assertEquals(java.util.Arrays.asList("move_backward", "move_forward", "move_left", "move_right"), sent);
    }

    private static List<String> moves(List<String> log, int from) {
        List<String> moves = new ArrayList<>();
        List<String> copy = new ArrayList<>(log); // the camera's thread may add to the log meanwhile
        for (String cmd : copy.subList(from, copy.size())) {
            if (cmd.startsWith("move_")) {
                moves.add(cmd);
            }
        }
        return moves;
    }

    @Test
    public void hdSwitchesTheCameraTo1080pAndBack() {
        start();
        open("Living Room");
        waitForPicture("1280x720");
        List<String> log = cloud.camera(LIVING_ROOM).log();
        int from = log.size();
        ListView menu = (ListView) live().getView().findViewById(R.id.live_menu);
        click(LiveMenuItem.HD);
        PlaybackMenuAdapter adapter = live().getMenuAdapter();
        assertEquals("HD…", ((TextView) adapter.getView(0, null, menu)).getText().toString());
        waitForPicture("1920x1080");
        assertTrue(log.stream().skip(from).anyMatch("set_resolution=1080p"::equals));
        assertTrue(LiveMenuItem.HD.getPressed());
        click(LiveMenuItem.HD);
        waitForPicture("1280x720");
        assertTrue(log.stream().skip(from).anyMatch("set_resolution=720p"::equals));
        assertFalse(LiveMenuItem.HD.getPressed());
        assertEquals("HD", ((TextView) live().getMenuAdapter().getView(0, null, menu)).getText().toString());
    }
}
