package com.jalbebex.registration;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;

import java.util.Arrays;
import java.util.List;

/**
 * Registration ids read as 2 characters, the 4-character model id, the 12-character MAC address,
 * then the rest.
 */
public class PublicDefine {
    /**
     * Models with a microphone and speaker for talkback.
     */
    private static final List<String> MIC_MODELS = Arrays.asList("0066", "0086");
    /**
     * Models whose firmware the app checks for upgrades over the local network.
     */
    private static final List<String> FW_CHECK_MODELS = Arrays.asList("0066", "0086");

    public static String getModelIdFromRegId(String regId) {
        return regId.substring(2, 6);
    }

    public static String getMacFromRegId(String regId) {
        return regId.substring(6, 18);
    }

    public static boolean shouldEnableMic(String modelId) {
        return MIC_MODELS.contains(modelId);
    }

    public static boolean shouldCheckFwUpgrade(String modelId, String fwVersion) {
        return fwVersion != null && FW_CHECK_MODELS.contains(modelId);
    }

    /**
     * True when the account's camera with this MAC address is shared to it by another account.
     */
    public static boolean isSharedCam(String mac) {
        for (Device device : DeviceSingleton.INSTANCE.getDevices()) {
            if (device.getProfile().getMacAddress().equalsIgnoreCase(mac)) {
                return device.getProfile().isShared();
            }
        }
        return false;
    }
}
