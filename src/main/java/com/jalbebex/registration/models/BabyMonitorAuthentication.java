package com.jalbebex.registration.models;

/**
 * A granted view session: where the stream is and its URL.
 */
public abstract class BabyMonitorAuthentication {
    public abstract String getStreamUrl();

    public abstract String getIP();

    public abstract int getPort();
}
