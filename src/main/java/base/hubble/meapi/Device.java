/*
 * Each call builds a path with URL-encoded query values, hands it to request(), and turns the
 * returned data member into Gson models or a single string. request() joins the configured base
 * URL to the path, opens one HttpURLConnection per call and checks both the HTTP code and the JSON
 * status before returning data.
 */
package base.hubble.meapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.HubbleApplication;

import base.hubble.Models;
import base.hubble.database.DeviceProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Client of the cameras' server. The base URL comes from the setting string_ServerUrl; every
 * answer is {"status": ..., "data": ...}, and a status other than 200 throws an IOException.
 */
public class Device {
    /**
     * Passed as the fallback to the settings lookup in request().
     */
    private static final String DEFAULT_SERVER_URL = "https://api.example";
    /**
     * Used for both connecting and reading, so each phase of a call can wait about 10 s.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * One Gson instance is shared by every call; Gson instances can be used from several threads.
     */
    private static final Gson GSON = new Gson();

    public static List<DeviceProfile> getOwnDevices(String apiKey) throws IOException {
        JsonElement data = request("GET", "/v1/devices/own.json?api_key=" + enc(apiKey), null);
        // The anonymous TypeToken keeps the element type at runtime so Gson builds DeviceProfile
        // objects and not maps; a null data gives a null list.
        return GSON.fromJson(data, new TypeToken<List<DeviceProfile>>() {}.getType());
    }

    /**
     * Opens (or keeps alive) a relay session for the camera and returns its stream URL.
     */
    public static String getSessionKey2(String apiKey, String registrationId, String clientType) throws IOException {
        JsonElement data = request("GET", "/v1/devices/" + enc(registrationId) + "/create_session.json?api_key="
                + enc(apiKey) + "&client_type=" + enc(clientType), null);
        return data.getAsJsonObject().get("url").getAsString();
    }

    public static List<Models.TimelineEvent> getEvents(String apiKey, String registrationId) throws IOException {
        JsonElement data = request("GET", "/v1/devices/" + enc(registrationId) + "/events.json?api_key=" + enc(apiKey), null);
        return GSON.fromJson(data, new TypeToken<List<Models.TimelineEvent>>() {}.getType());
    }

    /**
     * Sends a command to a remote camera through the server and returns the camera's reply.
     */
    public static String sendCommand(String apiKey, String registrationId, String command) throws IOException {
        JsonElement data = request("GET", "/v1/devices/" + enc(registrationId) + "/send_command.json?api_key="
                + enc(apiKey) + "&command=" + enc(command), null);
        // Returns null both when device_response is absent and when it is JSON null, so callers
        // must handle a null reply.
        JsonElement res = data.getAsJsonObject().get("device_response");
        return res == null || res.isJsonNull() ? null : res.getAsString();
    }

    /**
     * Returns the newest firmware version the server has for the model.
     */
    public static String checkFirmware(String apiKey, String modelId, String version) throws IOException {
        JsonElement data = request("GET", "/v1/firmware/check.json?api_key=" + enc(apiKey) + "&model="
                + enc(modelId) + "&version=" + enc(version), null);
        return data.getAsJsonObject().get("version").getAsString();
    }

    /**
     * Sends the phone's NAT report. The operator's name and the device name come URL-encoded
     * already (VideoViewFragment encodes them), so they are sent as they are.
     */
    public static void uploadNatType(String apiKey, String networkOperator, String networkOperatorName, String natType,
                                     String userName, String deviceName, String appVersion) throws IOException {
        // Every value goes through enc() except the two that arrive encoded; a null in those
        // becomes an empty value, matching what enc() does for the others.
        String body = "network_operator=" + enc(networkOperator)
                + "&network_operator_name=" + (networkOperatorName == null ? "" : networkOperatorName)
                + "&nat_type=" + enc(natType) + "&user_name=" + enc(userName)
                + "&device_name=" + (deviceName == null ? "" : deviceName) + "&app_version=" + enc(appVersion);
        // The answer's data is dropped; only a failing status matters, and request() throws it.
        request("POST", "/v1/nat_info.json?api_key=" + enc(apiKey), body);
    }

    /**
     * An answer other than 200; status is the answer's status code.
     */
    public static class ServerException extends IOException {
        /**
         * The HTTP code, or the JSON status when HTTP said 200 but the body did not.
         */
        public final int status;

        ServerException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The connection is disconnected in finally whether the call returns or throws.
     */
    private static JsonElement request(String method, String path, String formBody) throws IOException {
        String base = HubbleApplication.AppConfig.getString("string_ServerUrl", DEFAULT_SERVER_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Only POST passes a body here; setDoOutput must precede getOutputStream, and the
            // request goes out with the body.
            if (formBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(formBody.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above deliver their body on the error stream, which can be null, so
            // it is read to learn the server's own status.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : readAll(in);
            // An empty body gives null json, which the check below treats as a failure.
            JsonObject json = text.isEmpty() ? null : GSON.fromJson(text, JsonObject.class);
            // Fails on an HTTP code other than 200, on a missing body, or on a JSON status other
            // than 200: HTTP 200 with {"status": 401} throws status 401, HTTP 500 throws 500.
            if (code != 200 || json == null || json.get("status").getAsInt() != 200) {
                int status = code != 200 || json == null ? code : json.get("status").getAsInt();
                // The path is cut at '?' so the message carries no query and with it no api_key;
                // every path built above contains a '?'.
                throw new ServerException(status, "Server answered " + code + " for " + path.substring(0, path.indexOf('?')));
            }
            // Can be null when the answer has no data member.
            return json.get("data");
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // read returns -1 at end of stream and never 0 for a non-empty buffer, so > 0 ends the
        // loop only at the end.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        // The whole body is decoded at once, so a multi-byte character split across two reads
        // stays intact.
        return buf.toString("UTF-8");
    }

    private static String enc(String value) {
        try {
            // A null becomes an empty value rather than the text "null"; URLEncoder turns spaces
            // into '+', which form decoding reads back as spaces.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
