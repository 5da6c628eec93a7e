package com.jalbebex.p2p;

import com.calrizo.jstun_android.P2pClient;

/**
 * Results of P2pStreamTask and of closing a P2P session.
 */
public interface IP2pListener {
    void onP2pSessionOpenSucceeded(P2pClient[] p2pClients);

    void onP2pSessionOpenFailed();

    void onP2pSessionClosed(boolean isSucceeded);
}
