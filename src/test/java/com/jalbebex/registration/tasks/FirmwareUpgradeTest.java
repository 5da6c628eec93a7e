package com.jalbebex.registration.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.calrizo.blinkhd.ui.IUpgradeCallback;
import com.calrizo.blinkhd.ui.dialog.UpgradeDialog;
import com.google.gson.Gson;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.stubs.CloudStub;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.database.DeviceProfile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's firmware check and the upgrade dialog, with the camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private static final String LIVING_ROOM = "010066A4C1380A1B2CK7QX";
    private static final String GARAGE = "010073A4C1380F5A6BP9LZ";
    private static CloudStub cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void setUp() {
        TestSupport.signIn(cloud);
    }

    private static Device localCamera(String regId, String ip, String version) {
        Device device = new Device(new Gson().fromJson("{\"registrationId\": \"" + regId + "\", \"firmwareVersion\": \""
                + version + "\", \"deviceLocation\": {\"localIp\": \"" + ip + "\", \"localPort1\": \"80\"}}", DeviceProfile.class));
        device.setIsAvailableLocally(true);
        return device;
    }

    private static Object checkFirmware(String model, String version) {
        final List<Object> results = new ArrayList<>();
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
        CheckFirmwareUpdateResult result = (CheckFirmwareUpdateResult) checkFirmware("0066", "01.19.26");
        assertTrue(result.isHaveNewFirmwareVersion());
        assertEquals("01.19.30", result.getNewFirmwareVersion());
        assertFalse(((CheckFirmwareUpdateResult) checkFirmware("0066", "01.19.30")).isHaveNewFirmwareVersion());
        assertFalse(((CheckFirmwareUpdateResult) checkFirmware("0066", "01.20.0")).isHaveNewFirmwareVersion());
    }

    private static String upgrade(Device device) {
        final List<String> outcome = new ArrayList<>();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new UpgradeDialog(device, new CheckFirmwareUpdateResult("1", "2"), new IUpgradeCallback() {
            public void onUpgradeSucceed() {
                outcome.add("succeed");
            }

            public void onUpgradeFail() {
                outcome.add("fail");
            }
        }).show(activity.getSupportFragmentManager(), "upgrade");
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
