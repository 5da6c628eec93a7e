/*
 * Opens P2P sessions to the Living Room camera through P2pStreamTask and checks the client that
 * the IP2pListener callbacks hand back. The task takes string parameters: a leading flag, mode 0
 * with a local IP or mode 1 with the API key, the registration id, and one more flag in mode 1.
 * P2pManager is a shared singleton that keeps the current session. Tests therefore end a session
 * through destroy, which also checks that the stub camera logged exactly one close. Later tests
 * drive the RMC channel mode, commands over UDP, the STUN NAT report and the manager's timing
 * rules stored in HubbleApplication.AppConfig.
 */
package com.jalbebex.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.calrizo.jstun_android.P2pClient;
import com.cvision.stun.StunClient;
import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;
import com.jalbebex.CloudTestCase;
import com.jalbebex.TestSupport;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;
import com.media.ffmpeg.android.FFMpegPlayer;

import impl.hubble.P2pCommunicationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * P2P sessions with the camera stand-in "Living Room" over the native UDP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pSessionTest extends CloudTestCase {

    private Context app;
    private P2pManager manager;

    /**
     * Records the listener callbacks. ok stays null if neither open callback ran, so tests compare
     * it with Boolean.TRUE or FALSE instead of unboxing it.
     */
    private static class Result implements IP2pListener {
        P2pClient client;
        Boolean ok;

        public void onP2pSessionOpenSucceeded(P2pClient[] p2pClients) {
            // Only the first client in the array is kept.
            client = p2pClients[0];
            ok = true;
        }

        public void onP2pSessionOpenFailed() {
            ok = false;
        }

        public void onP2pSessionClosed(boolean isSucceeded) {
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = P2pManager.getInstance();
    }

    private Result open(String... params) throws Exception {
        Result result = new Result();
        // get blocks for up to 30 s on the task's background work. Idling the main looper
        // afterwards runs any callbacks posted there, so the Result is filled in before it is
        // returned.
        new P2pStreamTask(app, result).execute(params).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private long closeCount() {
        // Counts the close_p2p_rtsp_stun entries in the camera's command log.
        return cloud.camera(LIVING_ROOM).log().stream().filter("close_p2p_rtsp_stun"::equals).count();
    }

    private void destroy(P2pClient client) {
        // The count taken before destroying means closes from earlier sessions do not matter:
        // destroy must add exactly one.
        long closed = closeCount();
        manager.destroyP2pSession();
        // The client becomes invalid asynchronously, so the wait lets the close reach the camera
        // before the log is counted again.
        TestSupport.waitFor(() -> !client.isValid(), 5000);
        assertEquals(closed + 1, closeCount());
    }

    @Test
    public void localAndRemoteSessionsOpen() throws Exception {
        Result local = open("false", "0", "127.0.0.2", LIVING_ROOM);
        assertEquals(Boolean.TRUE, local.ok);
        assertTrue(local.client.isConnected());
        // A local session connects to port 6668 and the manager reports the mode PL; the remote
        // session below reports PR.
        assertEquals(6668, local.client.getDestPort());
        assertEquals("PL", manager.getCurrConnectionMode());
        destroy(local.client);

        // Mode 1 takes the API key in place of an IP, plus a fifth parameter.
        Result remote = open("false", "1", cloud.apiKey(), LIVING_ROOM, "false");
        assertEquals(Boolean.TRUE, remote.ok);
        assertTrue(remote.client.isConnected());
        assertEquals("PR", manager.getCurrConnectionMode());
        destroy(remote.client);
    }

    @Test
    public void unreachableCameraFails() throws Exception {
        assertEquals(Boolean.FALSE, open("false", "0", "127.0.0.9", LIVING_ROOM).ok);
        assertFalse(manager.initP2pSession());
    }

    @Test
    public void relayCapableCameraUsesServiceClient() throws Exception {
        // With the camera selected and true as the first parameter, the returned client must be
        // the same object P2pService holds for that id. The selection is cleared afterwards
        // because SelectedP2pClients is static.
        SelectedP2pClients.addSelectedP2pClient(LIVING_ROOM);
        Result relay = open("true", "1", cloud.apiKey(), LIVING_ROOM, "false");
        assertEquals(Boolean.TRUE, relay.ok);
        assertTrue(relay.client == P2pService.getP2pClient(LIVING_ROOM));
        SelectedP2pClients.clearSelectedClients();
    }

    @Test
    public void channelModeSwitchAndDestroy() throws Exception {
        Result remote = open("false", "1", cloud.apiKey(), LIVING_ROOM, "false");
        // Active mode sets the RMC channel's mode to 3, and passive mode sets it back to 0.
        assertTrue(manager.switchToActiveMode());
        assertEquals(3, remote.client.getRmcChannel().getChannelMode());
        assertTrue(manager.switchToPassiveMode());
        assertEquals(0, remote.client.getRmcChannel().getChannelMode());
        destroy(remote.client);
        // After destroy, the client is disconnected and the manager no longer holds any clients.
        assertFalse(remote.client.isConnected());
        assertNull(manager.getCurrP2pClients());
    }

    @Test
    public void commandsTravelOverUdp() throws Exception {
        Result remote = open("false", "1", cloud.apiKey(), LIVING_ROOM, "false");
        // A raw command string travels over the UDP link. The reply has the form 'name: value',
        // here 0, and the stub camera keeps the value 7.
        assertEquals("set_contrast: 0", remote.client.sendCommand("action=command&command=set_contrast&value=7"));
        assertEquals("7", cloud.camera(LIVING_ROOM).state().get("contrast"));

        // The same client is then reached through P2pCommunicationManager by attaching it to a
        // player. The handler is detached afterwards so that the shared singleton keeps no player.
        FFMpegPlayer player = new FFMpegMovieViewAndroid(app, null).getFFMpegPlayer();
        player.setP2pClient(remote.client);
        P2pCommunicationManager.getInstance().updateP2pCommHandler(player);
        assertEquals("get_contrast: 7", P2pCommunicationManager.getInstance().sendCommand("get_contrast"));
        P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
        destroy(remote.client);
    }

    @Test
    public void natTypeIsDetectedAndUploaded() {
        StunClient stun = new StunClient();
        stun.detect_nat_type();
        // Against the test setup, STUN detection must find an open NAT.
        assertEquals("NAT TYPE OPEN", stun.get_nat_type());
        // shouldUpdateNatType is true before the upload and false after it, so a successful upload
        // suppresses the next one.
        assertTrue(P2pUtils.shouldUpdateNatType(app));
        // The caller (VideoViewFragment) URL-encodes the operator's and the device's names.
        assertTrue(P2pUtils.uploadNatType("00101", "Test_Net", "OPEN", "user",
                Uri.encode(P2pUtils.getDeviceName()), P2pUtils.getAppVersion(app)));
        // The last report the stub cloud received must carry the NAT type and the device name,
        // decoded back from the URL-encoded form.
        Map<String, String> report = cloud.natReports().get(cloud.natReports().size() - 1);
        assertEquals("OPEN", report.get("nat_type"));
        assertEquals(P2pUtils.getDeviceName(), report.get("device_name"));
        assertFalse(P2pUtils.shouldUpdateNatType(app));
    }

    @Test
    public void managerRules() {
        SecureConfig config = HubbleApplication.AppConfig;
        long now = System.currentTimeMillis();
        // After updateLastP2pTry(true) a mobile try is allowed, and after (false) it is not.
        // Moving long_last_p2p_try 13 hours into the past allows a try again.
        manager.updateLastP2pTry(true);
        assertTrue(manager.shouldTryP2pViaMobile());
        manager.updateLastP2pTry(false);
        assertFalse(manager.shouldTryP2pViaMobile());
        config.putLong("long_last_p2p_try", now - 13 * 3600000L);
        assertTrue(manager.shouldTryP2pViaMobile());

        // With no stored start time there is no timeout. A start 12 s ago counts as timed out, and
        // updateP2pWaitingStartTime restarts the wait.
        config.remove("long_p2p_waiting_start_time");
        assertFalse(manager.isP2pWaitingTimeout());
        config.putLong("long_p2p_waiting_start_time", now - 12000);
        assertTrue(manager.isP2pWaitingTimeout());
        manager.updateP2pWaitingStartTime();
        assertFalse(manager.isP2pWaitingTimeout());

        // Session types 0 to 3 have names; any other number, such as 7, gives 'unknown'.
        assertEquals("p2p local", P2pManager.getP2pSessionTypeName(0));
        assertEquals("p2p remote", P2pManager.getP2pSessionTypeName(1));
        assertEquals("p2p relay", P2pManager.getP2pSessionTypeName(2));
        assertEquals("p2p combine", P2pManager.getP2pSessionTypeName(3));
        assertEquals("unknown", P2pManager.getP2pSessionTypeName(7));
    }
}
