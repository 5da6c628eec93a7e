/*
 * Answers whether a camera can be reached on the phone's local network, through a lazily created
 * shared instance. A connected Wi-Fi network is required first. Then "get_mac_address" goes to the
 * camera's saved local IP and first port through CommandUtils, and the reply must name the MAC
 * address stored in the camera's profile.
 */
package impl.hubble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.util.CommandUtils;

import base.hubble.database.DeviceLocation;

public class CameraAvailabilityManager {
    private static CameraAvailabilityManager sInstance;

    public static synchronized CameraAvailabilityManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraAvailabilityManager();
        }
        return sInstance;
    }

    /**
     * True when the phone is on Wi-Fi and the camera answers on its local address with its own
     * MAC address.
     */
    public boolean isCameraInSameNetwork(Context context, Device device) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null || !wifi.isConnected()) {
            return false;
        }
        DeviceLocation location = device.getProfile().getDeviceLocation();
        String reply = CommandUtils.sendLocalCommand(location.getLocalIp(), location.getLocalPort1(), "get_mac_address");
        if (reply == null || reply.indexOf(':') < 0) {
            return false;
        }
        // The MAC is what follows the reply's first colon, trimmed and with its colons removed:
        // "mac: 00:11:22:33:44:55" gives "001122334455". It is compared, ignoring case, with the
        // profile's address stripped the same way.
        String mac = reply.substring(reply.indexOf(':') + 1).trim().replace(":", "");
        return mac.equalsIgnoreCase(device.getProfile().getMacAddress().replace(":", ""));
    }
}
