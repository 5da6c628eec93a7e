package com.jalbebex.p2p;

import com.calrizo.jstun_android.P2pClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one open P2P client per camera selected in SelectedP2pClients, and one reserved client
 * for remote sessions. A plain class: nothing here needs an Android Service.
 */
public class P2pService {
    private static final Map<String, P2pClient> sClients = new HashMap<String, P2pClient>();
    private static P2pClient sReservedClient = null;

    /**
     * The selected camera's client, opened (remote mode) on first use. Null when the camera is
     * not selected or its session cannot be opened.
     */
    public static synchronized P2pClient getP2pClient(String registrationId) {
        if (!SelectedP2pClients.doesClientExist(registrationId)) {
            return null;
        }
        P2pClient client = sClients.get(registrationId);
        if (client == null || !client.isValid()) {
            if (client != null) {
                client.destroy();
            }
            client = P2pUtils.initP2pClient(P2pManager.P2P_SESSION_TYPE_REMOTE);
            client.setRegistrationId(registrationId);
            if (!P2pUtils.openP2pSession(client) || !client.initRmcClient()) {
                client.destroy();
                client = null;
            }
            sClients.put(registrationId, client);
        }
        return client;
    }

    /**
     * The client kept ready for the next remote session; a new one once the last was destroyed.
     */
    public static synchronized P2pClient getReservedP2pClients() {
        if (sReservedClient == null || sReservedClient.getSockFd() < 0) {
            sReservedClient = P2pUtils.initP2pClient(P2pManager.P2P_SESSION_TYPE_REMOTE);
        }
        return sReservedClient;
    }
}
