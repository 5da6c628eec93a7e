package com.jalbebex.devicecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalbebex.CloudTestCase;
import com.jalbebex.TestSupport;

import base.hubble.database.DeviceProfile;
import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Commands reach the camera stand-in locally or through the server, and its replies are parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends CloudTestCase {

    /**
     * Builds the profile only from JSON, with model 66 and the given local IP on port 80.
     */
    private static Device camera(String regId, String ip) {
        return new Device(new Gson().fromJson("{\"registrationId\": \"" + regId + "\", \"modelId\": 66,"
                + " \"deviceLocation\": {\"localIp\": \"" + ip + "\", \"localPort1\": \"80\"}}", DeviceProfile.class));
    }

    @Test
    public void localCommandReachesTheCameraAndItsReplyIsParsed() {
        Device device = camera(LIVING_ROOM, "127.0.0.2");
        device.setIsAvailableLocally(true);
        // The value 7 travels as the command's parameter, and the stub camera stores it as the
        // string "7".
        assertTrue(device.sendCommandGetSuccess("set_brightness", 7, null));
        assertEquals("7", cloud.camera(LIVING_ROOM).state().get("brightness"));
        // The returned pair holds the name from the reply, here get_preset_point rather than
        // get_preset, and the parsed value, which must equal the camera's stored preset.
        Pair<String, Object> preset = device.sendCommandGetValue("get_preset", null, null);
        assertEquals("get_preset_point", preset.getFirst());
        assertEquals(cloud.camera(LIVING_ROOM).state().get("preset_point"), preset.getSecond());
    }

    @Test
    public void remoteCommandGoesThroughTheServer() {
        Device device = camera(LIVING_ROOM, "127.0.0.9");
        // The device is not marked local, so the command goes through the server and shows up in
        // the camera's log. The reply pairs the name with "0".
        Pair<String, Object> result = device.sendCommandGetValue("move_left", null, null);
        assertEquals(new Pair<String, Object>("move_left", "0"), result);
        assertTrue(cloud.camera(LIVING_ROOM).log().contains("move_left"));
    }

    @Test
    public void aNameOutsideTheTableIsSentAsGiven() {
        Device device = camera(LIVING_ROOM, "127.0.0.2");
        device.setIsAvailableLocally(true);
        // melody3 reaches the camera under that same name and is answered with "0".
        assertEquals("0", device.sendCommandGetValue("melody3", null, null).getSecond());
        assertTrue(cloud.camera(LIVING_ROOM).log().contains("melody3"));
    }

    @Test
    public void anUnansweredCommandGivesNull() {
        Device device = camera(LIVING_ROOM, "127.0.0.9");
        // The device is marked local at an address where nothing answers, so the call returns null
        // instead of throwing.
        device.setIsAvailableLocally(true);
        assertNull(device.sendCommandGetValue("value_temperature", null, null));
    }
}
