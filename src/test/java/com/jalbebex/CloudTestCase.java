package com.jalbebex;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.stubs.CloudStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.IOException;

/**
 * A test class with the stand-ins running, and the app signed in to them before each test.
 */
public abstract class CloudTestCase {
    public static final String LIVING_ROOM = "010066A4C1380A1B2CK7QX";
    public static final String FRONT_DOOR = "010086A4C1380D3E4FM2RT";
    public static final String GARAGE = "010073A4C1380F5A6BP9LZ";

    protected static CloudStub cloud;

    @BeforeClass
    public static void startStandIns() throws IOException {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopStandIns() {
        cloud.stop();
    }

    @Before
    public void signIn() {
        TestSupport.signIn(cloud);
    }

    /**
     * The account's camera, from the loaded camera list.
     */
    protected static Device device(String regId) {
        for (Device device : DeviceSingleton.INSTANCE.getDevices()) {
            if (device.getProfile().getRegistrationId().equals(regId)) {
                return device;
            }
        }
        throw new AssertionError("no camera " + regId);
    }
}
