// Stand-in for the video player: the player behind FFMpegMovieViewAndroid, P2P commands and talkback.
package com.media.ffmpeg.android;

import android.util.Log;

import com.calrizo.jstun_android.P2pClient;

import impl.hubble.IP2pCommunicationHandler;

/**
 * One per FFMpegMovieViewAndroid. Commands go through the P2P client it was given; talkback
 * bytes go out on the view's open stream socket.
 */
public class FFMpegPlayer implements IP2pCommunicationHandler {
    private static final String TAG = "FFMpegPlayer";

    private final FFMpegMovieViewAndroid mView;
    private volatile P2pClient mP2pClient;

    FFMpegPlayer(FFMpegMovieViewAndroid view) {
        mView = view;
    }

    public void setP2pClient(P2pClient client) {
        mP2pClient = client;
    }

    @Override
    public String sendCommand(String cmd) {
        P2pClient client = mP2pClient;
        if (client == null) {
            Log.d(TAG, "sendCommand without P2P client: " + cmd);
            return null;
        }
        return client.sendCommand(cmd);
    }

    /**
     * Sends the first size bytes of the packet; the type (the caller's channel) is not used.
     */
    @Override
    public void sendTalkbackData(byte[] packet, int size, int type) {
        if (packet == null) {
            return;
        }
        mView.writeToStream(packet, Math.min(Math.max(size, 0), packet.length));
    }
}
