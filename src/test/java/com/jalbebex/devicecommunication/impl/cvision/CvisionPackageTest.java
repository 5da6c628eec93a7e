/*
 * Pins the exact setup string that buildWifiSetupString produces from a Wi-Fi profile, for an open
 * network with an empty key and for a WEP network with a key.
 */
package com.jalbebex.devicecommunication.impl.cvision;

import static org.junit.Assert.assertEquals;

import com.jalbebex.devicecommunication.models.AccessPoint;
import com.jalbebex.devicecommunication.models.AuthenticationMode;
import com.jalbebex.devicecommunication.models.WifiDeviceProfile;

import org.junit.Test;

public class CvisionPackageTest {

    @Test
    public void openNetworkWithoutKey() {
        WifiDeviceProfile profile = new WifiDeviceProfile(new AccessPoint("Home", "", AuthenticationMode.OPEN));
        // The expected string is written in concatenated pieces. In the open case, nothing stands
        // between the network name and 'camera'.
        assertEquals("1000" + "0000400" + "000000" + "00606Home" + "camera000000",
                CvisionPackageKt.buildWifiSetupString(profile));
    }

    @Test
    public void wepNetworkIsEncodedWithItsKey() {
        WifiDeviceProfile profile = new WifiDeviceProfile(new AccessPoint("My Net", "abcde", AuthenticationMode.WEP));
        // The space in 'My Net' is encoded as '+', and the key abcde appears right before
        // 'camera'.
        assertEquals("1001" + "1000605" + "000000" + "00606My+Net" + "abcdecamera000000",
                CvisionPackageKt.buildWifiSetupString(profile));
    }
}
