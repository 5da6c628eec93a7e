package com.jalbebex.p2p;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calrizo.jstun_android.P2pClient;
import com.cvision.stun.StunClient;
import com.jalbebex.HubbleApplication;
import com.jalbebex.util.CommandUtils;

import java.net.NetworkInterface;

/**
 * P2P helpers: client set-up, opening and closing the session with the camera, the channel-mode
 * command and the NAT report. Session commands go to the camera's HTTP port for a local session
 * and through the server for the other modes.
 */
public class P2pUtils {
    private static final String TAG = "P2pUtils";

    private static final String SESSION_KEY_REPLY = "get_session_key: ";
    /**
     * The NAT type is reported at most once a day.
     */
    private static final long NAT_UPDATE_PERIOD = 24 * 60 * 60 * 1000L;
    private static long sLastNatUpload = -1;

    /**
     * The Wi-Fi MAC as "AA:BB:CC:DD:EE:FF"; Android's placeholder when the phone has none.
     */
    public static String getWifiMacAddressFromHardware() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan != null ? wlan.getHardwareAddress() : null;
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Couldn't read Wi-Fi MAC: " + e);
        }
        return "02:00:00:00:00:00";
    }

    /**
     * A client in the given mode with its UDP socket open.
     */
    public static P2pClient initP2pClient(int sessionType) {
        P2pClient p2pClient = new P2pClient(null);
        p2pClient.setP2pMode(sessionType);
        p2pClient.initStunClient();
        return p2pClient;
    }

    /**
     * Asks the camera for a session. The reply "get_session_key: 0,ip:port,key,random" gives the
     * camera's UDP address (the relay address in relay mode), the session key and random number.
     */
    public static boolean openP2pSession(P2pClient p2pClient) {
        if (p2pClient == null) {
            return false;
        }
        StunClient stun = p2pClient.getStunClient();
        int mode = p2pClient.getP2pMode();
        String cmd;
        if (mode == P2pClient.P2P_MODE_LOCAL) {
            cmd = String.format(P2pManager.OPEN_P2P_LOCAL, stun.getLocal_port(), stun.getLocal_ip(), getStreamName());
        } else if (mode == P2pClient.P2P_MODE_RELAY) {
            cmd = P2pManager.OPEN_P2P_RELAY;
        } else {
            cmd = String.format(mode == P2pClient.P2P_MODE_COMBINE ? P2pManager.OPEN_P2P_COMBINE
                    : P2pManager.OPEN_P2P_REMOTE, stun.getPublic_port(), stun.getPublic_ip(), getStreamName());
        }
        String res = sendSessionCommand(p2pClient, cmd);
        Log.d(TAG, "Open p2p session, cmd: " + cmd);
        if (res == null || !res.startsWith(SESSION_KEY_REPLY)) {
            return false;
        }
        String[] parts = res.substring(SESSION_KEY_REPLY.length()).trim().split(",");
        int colon = parts.length == 4 ? parts[1].lastIndexOf(':') : -1;
        if (colon <= 0 || !parts[0].equals("0")) {
            return false;
        }
        String ip = parts[1].substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(parts[1].substring(colon + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        if (mode == P2pClient.P2P_MODE_RELAY) {
            p2pClient.setServerIp(ip);
            p2pClient.setServerPort(port);
        } else {
            p2pClient.setDestIp(ip);
            p2pClient.setDestPort(port);
        }
        p2pClient.setEncKey(parts[2]);
        p2pClient.setRandomNumber(parts[3]);
        p2pClient.setDeviceStatus(P2pClient.DEVICE_STATUS_ONLINE);
        return true;
    }

    /**
     * Tells the camera to end the session; true when it answers 0.
     */
    public static boolean closeP2pSession(P2pClient p2pClient) {
        if (p2pClient == null) {
            return false;
        }
        String res = sendSessionCommand(p2pClient, String.format(P2pManager.CLOSE_P2P_CMD, getStreamName()));
        Log.d(TAG, "Close p2p session, res: " + res);
        return res != null && res.endsWith(": 0");
    }

    public static String buildP2pChannelModeSetCmd(int mode, P2pClient p2pClient) {
        return "p2p_ses_mode_set&value=" + mode;
    }

    public static boolean shouldUpdateNatType(Context context) {
        return sLastNatUpload == -1 || System.currentTimeMillis() - sLastNatUpload > NAT_UPDATE_PERIOD;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d(TAG, "Couldn't read app version: " + e);
            return null;
        }
    }

    /**
     * Sends the NAT report to the server; true when it was taken.
     */
    public static boolean uploadNatType(String networkOperator, String networkOperatorName, String natType,
                                        String userName, String deviceName, String appVersion) {
        try {
            base.hubble.meapi.Device.uploadNatType(getApiKey(), networkOperator, networkOperatorName, natType,
                    userName, deviceName, appVersion);
            sLastNatUpload = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Upload NAT type failed: " + e);
            return false;
        }
    }

    /**
     * The phone's stream name: its Wi-Fi MAC without colons.
     */
    private static String getStreamName() {
        return getWifiMacAddressFromHardware().replace(":", "");
    }

    private static String getApiKey() {
        return HubbleApplication.AppConfig.getString("string_PortalToken", null);
    }

    private static String sendSessionCommand(P2pClient p2pClient, String cmd) {
        if (p2pClient.getP2pMode() == P2pClient.P2P_MODE_LOCAL) {
            return CommandUtils.sendLocalCommand(p2pClient.getDestIp(), "80", cmd);
        }
        try {
            return base.hubble.meapi.Device.sendCommand(getApiKey(), p2pClient.getRegistrationId(), cmd);
        } catch (Exception e) {
            Log.d(TAG, "Send session command failed: " + e);
            return null;
        }
    }
}
