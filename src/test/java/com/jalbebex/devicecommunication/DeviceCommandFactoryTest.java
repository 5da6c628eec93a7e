/*
 * Checks DeviceCommandFactory's lookups: which command list a profile gets, and how a command name
 * resolves to an entry of that list.
 */
package com.jalbebex.devicecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import base.hubble.database.DeviceProfile;

import org.junit.Test;

public class DeviceCommandFactoryTest {
    private final DeviceCommandFactory factory = new DeviceCommandFactory();

    @Test
    public void nullAndUnknownProfilesGetTheDefaultList() {
        DeviceProfile unknown = new Gson().fromJson("{\"modelId\": 66, \"firmwareVersion\": \"01.19.26\"}", DeviceProfile.class);
        // assertSame shows that a null profile and a profile with model 66 share one list
        // instance, whose first entry is get_firmware_version.
        assertSame(factory.getCommands(null), factory.getCommands(unknown));
        assertEquals("get_firmware_version", factory.getCommands(null).get(0).getName());
    }

    @Test
    public void aNameMapsToItsCommandStringAndARepeatedNameToItsFirstEntry() {
        DeviceProfile profile = new DeviceProfile();
        // The name a caller uses and the string sent to the camera can differ: set_preset is sent
        // as set_preset_point.
        assertEquals("set_preset_point", factory.getCommand(profile, "set_preset").getCommand());
        // The lookup for set_brightness must return the very object at index 37 of the default
        // list.
        assertSame(factory.getCommands(null).get(37), factory.getCommand(profile, "set_brightness"));
    }

    @Test
    public void anUnknownNameGivesNull() {
        // A name that is not in the table gives null rather than an exception.
        assertNull(factory.getCommand(new DeviceProfile(), "no_such_command"));
    }
}
