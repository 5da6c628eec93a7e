/*
 * Holds a callback interface for reporting a debug bitrate.
 */
package com.jalbebex.model;

public class VideoBandwidthSupervisor {

    public interface VideoBandwidthSupervisorInterface {
        void updateDebugBitrate(int bitrate);
    }
}
