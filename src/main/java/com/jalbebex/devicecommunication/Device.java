package com.jalbebex.devicecommunication;

import android.util.Log;

import com.calrizo.blinkhd.ui.Global;
import com.jalbebex.HubbleApplication;
import com.jalbebex.devicecommunication.impl.DeviceCommand;
import com.jalbebex.util.CommandUtils;

import base.hubble.database.DeviceLocation;
import base.hubble.database.DeviceProfile;
import impl.hubble.P2pCommunicationManager;
import kotlin.Pair;

/**
 * A camera of the account: its profile, whether it answers on the local network, and the way
 * commands reach it.
 */
public class Device {
    private static final String TAG = "Device";

    private final DeviceProfile profile;
    private boolean isAvailableLocally = false;

    public Device(DeviceProfile profile) {
        this.profile = profile;
    }

    public DeviceProfile getProfile() {
        return profile;
    }

    public boolean isAvailableLocally() {
        return isAvailableLocally;
    }

    public void setIsAvailableLocally(boolean isAvailableLocally) {
        this.isAvailableLocally = isAvailableLocally;
    }

    /**
     * Sends the named command, with "&value=" when a value is given, and returns the reply
     * "tag: value" as (tag, value), or null when the camera did not answer. A camera on the local
     * network is asked directly, else through the P2P channel when one is open, else through the
     * server.
     */
    public Pair<String, Object> sendCommandGetValue(String name, Object value, Object extra) {
        String cmd = name;
        // A name not in the command table is sent as given.
        DeviceCommand command = new DeviceCommandFactory().getCommand(profile, name);
        if (command != null) {
            cmd = command.getCommand();
        }
        if (value != null) {
            cmd = cmd + "&value=" + value;
        }

        String reply = null;
        P2pCommunicationManager p2p = P2pCommunicationManager.getInstance();
        if (isAvailableLocally) {
            DeviceLocation location = profile.getDeviceLocation();
            reply = CommandUtils.sendLocalCommand(location.getLocalIp(), location.getLocalPort1(), cmd);
        } else if (p2p != null && p2p.isP2pCommunicationAvailable()) {
            reply = p2p.sendCommand(cmd);
        } else {
            try {
                reply = base.hubble.meapi.Device.sendCommand(Global.getApiKey(HubbleApplication.AppContext),
                        profile.getRegistrationId(), cmd);
            } catch (Exception e) {
                Log.d(TAG, "Remote command " + cmd + " failed: " + e.getMessage());
            }
        }
        Log.d(TAG, "Command " + cmd + ", reply: " + reply);

        if (reply == null) {
            return null;
        }
        int sep = reply.indexOf(':');
        if (sep < 0) {
            return new Pair<String, Object>(name, reply.trim());
        }
        return new Pair<String, Object>(reply.substring(0, sep).trim(), reply.substring(sep + 1).trim());
    }

    public boolean sendCommandGetSuccess(String name, Object value, Object extra) {
        Pair<String, Object> result = sendCommandGetValue(name, value, extra);
        return result != null && "0".equals(result.getSecond());
    }

    /**
     * The camera's local URL under which its SD-card clips are served.
     */
    public String getLocalFilePrefixURL() {
        DeviceLocation location = profile.getDeviceLocation();
        return "http://" + location.getLocalIp() + ":" + location.getLocalPort1() + "/sdcard/";
    }

    /**
     * The camera's local URL that reports its SD-card clip status.
     */
    public String getSdCardVideoFileStatus() {
        DeviceLocation location = profile.getDeviceLocation();
        return "http://" + location.getLocalIp() + ":" + location.getLocalPort1()
                + "/?action=command&command=get_recording_parameter";
    }
}
