/*
 * Sends AnalyticsController events and reads the lines logged under the Localytics tag. It checks
 * which events produce a line and the Connection Type attribute derived from the phone's network.
 * ShadowLog is cleared in setUp, so each test sees only its own lines. The network is set before
 * each event because the type is taken when the event is sent.
 */
package com.jalbebex.registration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.Device;

import base.hubble.database.DeviceProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Session events reach the analytics stand-in with the connection type of the phone's network.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsControllerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A bare activity is enough as the context the session events take.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();
    }

    private static List<String> analyticsLines() {
        // Keeps only the message text of each log entry, in logging order.
        return ShadowLog.getLogsForTag("Localytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void relaySessionEventsNameTheNetwork() {
        TestSupport.useWifi();
        AnalyticsController.getInstance().sendCreateSessionSuccessEvent(activity);
        TestSupport.useMobileData();
        AnalyticsController.getInstance().sendCreateSessionFailedEvent(activity);
        // Three events are sent but only two lines are expected, so this stream-failure event with
        // false logs nothing.
        AnalyticsController.getInstance().sendOpenWowzaStreamFailedEvent(activity, false);
        List<String> lines = analyticsLines();
        assertEquals(2, lines.size());
        // The first 25 characters are the 'tagEvent Accessing Stream' prefix, and the attributes
        // follow in the rest of the line.
        assertEquals("tagEvent Accessing Stream", lines.get(0).substring(0, 25));
        assertEquals(true, lines.get(0).contains("Connection Type=Relay/Wifi"));
        assertEquals(true, lines.get(1).contains("Connection Type=Relay/Mobile Data"));
        assertEquals(true, lines.get(1).contains("Event=Create Session Failed"));
    }

    @Test
    public void localStreamEventsCarryTheCamera() {
        // Model 66 is logged padded to four digits, as 0066.
        Device device = new Device(new Gson().fromJson("{\"modelId\": 66, \"firmwareVersion\": \"01.19.26\"}", DeviceProfile.class));
        AnalyticsController.getInstance().sendOpenSessionSuccessEvent(false, true, device);
        // The one line expected is the success, so this failure with an empty message adds no
        // line.
        AnalyticsController.getInstance().sendOpenNonP2pFailedError(true, "", device);
        List<String> lines = analyticsLines();
        assertEquals(1, lines.size());
        assertEquals(true, lines.get(0).contains("Connection Type=RTSP/Success"));
        assertEquals(true, lines.get(0).contains("Camera Model=0066"));
    }
}
