/*
 * Process-wide singleton that remembers which camera is being viewed and tracks two bitrates: a
 * default that can only step down, and the current one. Every change goes through setVideoBitrate,
 * which records the value and sends it in the background to the device found by registration ID,
 * if there is one.
 */
package com.jalbebex.streaming;

import android.util.Log;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.helpers.AsyncPackage;

/**
 * The view session's camera, connection mode and video bitrate. Every bitrate adjustment is sent
 * to the current camera with set_video_bitrate.
 */
public class HubbleSessionManager {
    private static final String TAG = "HubbleSessionManager";
    public static final int DEFAULT_VIDEO_BITRATE = 600;
    public static final int TEMP_VIDEO_BITRATE = 300;
    public static final int VIDEO_BITRATE_STEP = 100;
    public static final int MIN_VIDEO_BITRATE = 200;

    private static HubbleSessionManager sInstance;

    private String currentCameraRegId;
    /**
     * Stays -1 until updateCurrentConnectionMode is called; here it is only logged.
     */
    private int currentConnectionMode = -1;
    private int defaultVideoBitrate = DEFAULT_VIDEO_BITRATE;
    private int currentVideoBitrate = DEFAULT_VIDEO_BITRATE;

    public static synchronized HubbleSessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new HubbleSessionManager();
        }
        return sInstance;
    }

    public void setCurrentCameraRegId(String regId) {
        currentCameraRegId = regId;
    }

    public void updateCurrentConnectionMode(int mode) {
        currentConnectionMode = mode;
    }

    public int getCurrentVideoBitrate() {
        return currentVideoBitrate;
    }

    /**
     * Restores both bitrates to 600 without sending anything to the camera.
     */
    public void resetVideoBitrate() {
        defaultVideoBitrate = DEFAULT_VIDEO_BITRATE;
        currentVideoBitrate = DEFAULT_VIDEO_BITRATE;
    }

    public void adjustToDefaultVideoBitrate() {
        // Goes back to the stored default, which the temporary 300 never changes.
        setVideoBitrate(defaultVideoBitrate);
    }

    /**
     * A lower bitrate while a remote stream starts.
     */
    public void adjustToTempVideoBitrate() {
        setVideoBitrate(TEMP_VIDEO_BITRATE);
    }

    public void decreaseDefaultVideoBitrate() {
        // Steps down by 100 with a floor of 200: starting from 600, repeated calls give 500, 400,
        // 300, 200, and then stay at 200.
        defaultVideoBitrate = Math.max(MIN_VIDEO_BITRATE, defaultVideoBitrate - VIDEO_BITRATE_STEP);
        setVideoBitrate(defaultVideoBitrate);
    }

    private void setVideoBitrate(final int bitrate) {
        // Recorded even when no matching device exists, so getCurrentVideoBitrate shows the
        // requested value, not what the camera accepted.
        currentVideoBitrate = bitrate;
        final Device device = findCurrentDevice();
        Log.d(TAG, "Set video bitrate " + bitrate + " for " + currentCameraRegId + ", mode " + currentConnectionMode);
        if (device != null) {
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    device.sendCommandGetValue("set_video_bitrate", bitrate, null);
                }
            });
        }
    }

    private Device findCurrentDevice() {
        // Returns the first device whose registration ID equals the current one; a null current ID
        // never matches, so nothing is sent.
        for (Device device : DeviceSingleton.INSTANCE.getDevices()) {
            if (device.getProfile().getRegistrationId().equals(currentCameraRegId)) {
                return device;
            }
        }
        return null;
    }
}
