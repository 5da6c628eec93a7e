package com.jalbebex.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a single HTTP GET command to a camera's local address and returns its whole reply as one
 * trimmed string.
 */
public class CommandUtils {
    private static final String TAG = "CommandUtils";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Sends a command to a camera on the local network and returns its reply text, or null when
     * the camera does not answer.
     */
    public static String sendLocalCommand(String ip, String port, String cmd) {
        HttpURLConnection conn = null;
        try {
            // The command is appended to the query exactly as given, so it must already be in URL
            // form.
            URL url = new URL("http://" + ip + ":" + port + "/?action=command&command=" + cmd);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as no answer.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a reply of several lines becomes one
                // line.
                sb.append(line);
            }
            reader.close();
            return sb.toString().trim();
        } catch (Exception e) {
            Log.d(TAG, "Local command " + cmd + " to " + ip + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
