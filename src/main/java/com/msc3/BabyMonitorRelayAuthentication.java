package com.msc3;

import com.jalbebex.registration.models.BabyMonitorAuthentication;

import java.net.URI;

/**
 * A view session through the relay server.
 */
public class BabyMonitorRelayAuthentication extends BabyMonitorAuthentication {
    private final String ip;
    private final String streamUrl;
    private final int port;

    public BabyMonitorRelayAuthentication(String ip, String localPort, String sessionKey, String regId,
                                          String channelId, String streamUrl, int port, String user, String pass) {
        this.ip = ip;
        this.streamUrl = streamUrl;
        this.port = port;
    }

    @Override
    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * The relay host: the given ip, else the stream URL's host.
     */
    @Override
    public String getIP() {
        return ip != null ? ip : URI.create(streamUrl).getHost();
    }

    @Override
    public int getPort() {
        return port;
    }
}
