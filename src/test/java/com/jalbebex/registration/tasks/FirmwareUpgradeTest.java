/*
 * Tests the firmware update path against the stub cloud and its cameras. It covers the server's
 * version check in CheckFirmwareUpdateTask, the offer and result dialogs in the camera view, and
 * UpgradeDialog's success and failure callbacks. Unlike the CloudTestCase subclasses, each test
 * here starts its own cloud in setUp and stops it in tearDown. The tests fake Wi-Fi with
 * remote-only switched off, then pump the main looper with TestSupport.waitFor until the expected
 * dialog or callback appears.
 */
package com.jalbebex.registration.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calrizo.blinkhd.ui.IUpgradeCallback;
import com.calrizo.blinkhd.ui.dialog.UpgradeDialog;
import com.google.gson.Gson;
import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.HubbleApplication;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;
import com.jalbebex.ui.VideoViewFragment;
import com.msc3.update.CheckVersionFW;
import com.msc3.update.IpAndVersion;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.stubs.CloudStub;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.database.DeviceProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's firmware check and the upgrade dialog, with the camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private static final String LIVING_ROOM = "010066A4C1380A1B2CK7QX";
    private static final String GARAGE = "010073A4C1380F5A6BP9LZ";
    private static final String FRONT_DOOR = "010086A4C1380D3E4FM2RT";
    private CloudStub cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.startCloud();
        TestSupport.signIn(cloud);
        // Remote-only is off, so with Wi-Fi faked in openLocalView the camera view may use a
        // camera's local address.
        HubbleApplication.AppConfig.putBoolean("bool_use_remote_only", false);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The camera's live view on the phone's Wi-Fi, once the firmware dialog (if any) had time to come. */
    private VideoViewFragment openLocalView(String regId) {
        TestSupport.useWifi();
        main = TestSupport.startMain();
        // Opens the camera whose registration id matches. For an unknown id nothing is switched,
        // and the cast below gets whatever fragment holds main_container.
        for (Device device : DeviceSingleton.INSTANCE.getDevices()) {
            if (device.getProfile().getRegistrationId().equals(regId)) {
                main.switchToCameraFragment(device);
            }
        }
        // Runs the pending switch now, so findFragmentById returns the new camera view.
        main.getSupportFragmentManager().executePendingTransactions();
        return (VideoViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static int plays() {
        // Counts log lines beginning with 'play ' under the FFMpegMovieView tag, so the count
        // rises each time the view starts playing.
        return (int) ShadowLog.getLogsForTag("FFMpegMovieView").stream().filter(l -> l.msg.startsWith("play ")).count();
    }

    private static AlertDialog waitForDialog(String text) {
        // Matches the latest showing dialog by its message text, waiting up to 20 s because the
        // dialog comes only after asynchronous work finishes.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void localStreamOffersTheUpgradeAndYesUpgradesTheCamera() {
        openLocalView(LIVING_ROOM);
        // Accepting the offer must upgrade the stub camera to 01.19.30, after which the done
        // dialog appears.
        waitForDialog("upgrade is available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = waitForDialog("upgrade done");
        assertEquals("01.19.30", cloud.camera(LIVING_ROOM).firmwareVersion());
        // The play count is taken before OK, so the wait can prove that dismissing the dialog
        // started playback again.
        int plays = plays();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !done.isShowing() && plays() > plays, 10000);
    }

    @Test
    public void aFailedUpgradeGivesItsReasonAndOkGoesBackToTheList() {
        openLocalView(LIVING_ROOM);
        AlertDialog offer = waitForDialog("upgrade is available");
        // Called before the offer is accepted. The camera's answer to the upgrade request then
        // shows in the failure dialog as 'request_fw_upgrade: -1'.
        cloud.camera(LIVING_ROOM).answer("action=command&command=request_fw_upgrade");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("request_fw_upgrade: -1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the failure dialog leaves the camera view, which the camera list becoming visible
        // again confirms.
        TestSupport.waitFor(() -> main.findViewById(R.id.camera_list).getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void noOfferWithoutANewerVersionOrForAnotherCamera() {
        VideoViewFragment vvf = openLocalView(FRONT_DOOR);
        // This condition only turns true after 4 s, so waitFor pumps the looper that long, giving
        // any offer from the server check time to appear.
        long end = System.currentTimeMillis() + 4000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end, 6000);
        vvf.handleMessage(Message.obtain(null, CheckVersionFW.MSG_FW_UPGRADE_FOUND, new IpAndVersion("127.0.0.2", "99.0")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Device localCamera(String regId, String ip, String version) {
        // The profile has no model id. Version and local IP on port 80 come from the arguments,
        // and the device is marked as available locally.
        Device device = new Device(new Gson().fromJson("{\"registrationId\": \"" + regId + "\", \"firmwareVersion\": \""
                + version + "\", \"deviceLocation\": {\"localIp\": \"" + ip + "\", \"localPort1\": \"80\"}}", DeviceProfile.class));
        device.setIsAvailableLocally(true);
        return device;
    }

    private Object checkFirmware(String model, String version) {
        final List<Object> results = new ArrayList<>();
        // Runs the server check with the stub's API key and the Living Room id, passing null and
        // false as given, and collects whatever onPostExecute delivers.
        new CheckFirmwareUpdateTask(cloud.apiKey(), LIVING_ROOM, version, model, null, new IAsyncTaskCommonHandler() {
            public void onPreExecute() {
            }

            public void onPostExecute(Object result) {
                results.add(result);
            }

            public void onCancelled() {
            }
        }, false).execute();
        TestSupport.waitFor(() -> !results.isEmpty(), 10000);
        return results.get(0);
    }

    @Test
    public void serverCheckFindsANewerVersion() {
        // 01.19.26 is behind the server's 01.19.30, so an update is found; the equal version and
        // 01.20.0 both report none.
        CheckFirmwareUpdateResult result = (CheckFirmwareUpdateResult) checkFirmware("0066", "01.19.26");
        assertTrue(result.isHaveNewFirmwareVersion());
        assertEquals("01.19.30", result.getNewFirmwareVersion());
        assertFalse(((CheckFirmwareUpdateResult) checkFirmware("0066", "01.19.30")).isHaveNewFirmwareVersion());
        assertFalse(((CheckFirmwareUpdateResult) checkFirmware("0066", "01.20.0")).isHaveNewFirmwareVersion());
    }

    private String upgrade(Device device) {
        final List<String> outcome = new ArrayList<>();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The callback that runs, recorded as 'succeed' or 'fail', depends on how the camera
        // answers the upgrade the dialog sends.
        new UpgradeDialog(device, new CheckFirmwareUpdateResult("1", "2"), new IUpgradeCallback() {
            public void onUpgradeSucceed() {
                outcome.add("succeed");
            }

            public void onUpgradeFail() {
                outcome.add("fail");
            }
        }).show(activity.getSupportFragmentManager(), "upgrade");
        // Only the first callback is returned.
        TestSupport.waitFor(() -> !outcome.isEmpty(), 10000);
        return outcome.get(0);
    }

    @Test
    public void upgradeDialogReportsTheCamerasAnswer() {
        assertEquals("succeed", upgrade(localCamera(LIVING_ROOM, "127.0.0.2", "01.19.26")));
        assertEquals("01.19.30", cloud.camera(LIVING_ROOM).firmwareVersion());
        assertEquals("fail", upgrade(localCamera(GARAGE, "127.0.0.4", "01.17.12")));
    }
}
