// Stand-in for the cameras' cloud server: account cameras, relay session, events, remote command, firmware, NAT report.
package com.jalbebex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serves the account data file on 127.0.0.1 and runs one {@link CameraStub} per camera. */
public class CloudStub {
    private final String apiKey;
    private final JsonObject firmware;
    private final Map<String, JsonObject> cameras = new LinkedHashMap<>();
    private final Map<String, CameraStub> stubs = new LinkedHashMap<>();
    private final List<Map<String, String>> natReports = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;

    private CloudStub(JsonObject account) {
        apiKey = account.get("apiKey").getAsString();
        firmware = account.has("firmware") ? account.getAsJsonObject("firmware") : new JsonObject();
        for (JsonElement e : account.getAsJsonArray("cameras")) {
            JsonObject cam = e.getAsJsonObject();
            cameras.put(cam.get("registrationId").getAsString(), cam);
        }
    }

    /** Reads the data file, starts the camera stand-ins, then the server on 127.0.0.1:port (0 = any free port). */
    public static CloudStub start(File accountJson, int port) throws IOException {
        JsonObject account;
        try (Reader r = Files.newBufferedReader(accountJson.toPath(), StandardCharsets.UTF_8)) {
            account = JsonParser.parseReader(r).getAsJsonObject();
        }
        CloudStub cloud = new CloudStub(account);
        try {
            for (Map.Entry<String, JsonObject> e : cloud.cameras.entrySet()) {
                cloud.stubs.put(e.getKey(), new CameraStub(e.getValue()));
            }
            cloud.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            cloud.stop();
            throw e;
        }
        cloud.http.createContext("/", cloud::handle);
        cloud.http.setExecutor(cloud.pool);
        cloud.http.start();
        System.out.println("[cloud] up on " + cloud.baseUrl() + " with " + cloud.cameras.size() + " cameras");
        return cloud;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String apiKey() {
        return apiKey;
    }

    public CameraStub camera(String regId) {
        return stubs.get(regId);
    }

    public List<Map<String, String>> natReports() {
        return natReports;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        for (CameraStub cam : stubs.values()) {
            cam.stop();
        }
        pool.shutdownNow();
        System.out.println("[cloud] stopped");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = CameraStub.parse(ex.getRequestURI().getRawQuery());
            Map<String, String> form = new LinkedHashMap<>();
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    form = CameraStub.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            System.out.println("[cloud] " + ex.getRequestMethod() + " " + path);
            String[] parts = path.split("/"); // "", "v1", "devices", regId, "events.json"
            boolean device = parts.length == 5 && parts[1].equals("v1") && parts[2].equals("devices");
            String action = device ? parts[4] : path;
            boolean known = path.equals("/v1/devices/own.json") || path.equals("/v1/firmware/check.json")
                    || path.equals("/v1/nat_info.json") || (device && (action.equals("create_session.json")
                    || action.equals("events.json") || action.equals("send_command.json")));
            if (!known) {
                fail(ex, 404, "not found");
                return;
            }
            String key = q.containsKey("api_key") ? q.get("api_key") : form.get("api_key");
            if (!apiKey.equals(key)) {
                fail(ex, 401, "unauthorized");
                return;
            }
            if (path.equals("/v1/devices/own.json")) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> e : cameras.entrySet()) {
                    JsonObject cam = e.getValue().deepCopy();
                    for (String k : new String[] {"state", "events", "resolution", "offerFirmware"}) {
                        cam.remove(k);
                    }
                    cam.addProperty("firmwareVersion", stubs.get(e.getKey()).firmwareVersion());
                    list.add(cam);
                }
                ok(ex, list);
            } else if (path.equals("/v1/firmware/check.json")) {
                String model = q.getOrDefault("model", "");
                JsonObject data = new JsonObject();
                data.addProperty("model", model);
                data.addProperty("version", firmware.has(model) ? firmware.get(model).getAsString()
                        : q.getOrDefault("version", ""));
                ok(ex, data);
            } else if (path.equals("/v1/nat_info.json")) {
                form.remove("api_key");
                natReports.add(form);
                System.out.println("[cloud] NAT report " + form);
                ok(ex, new JsonObject());
            } else {
                handleDevice(ex, parts[3], action, q);
            }
        } finally {
            ex.close();
        }
    }

    private void handleDevice(HttpExchange ex, String regId, String action, Map<String, String> q)
            throws IOException {
        JsonObject cam = cameras.get(regId);
        if (cam == null) {
            fail(ex, 404, "device not found");
            return;
        }
        CameraStub stub = stubs.get(regId);
        if (action.equals("create_session.json")) {
            JsonObject data = new JsonObject();
            data.addProperty("url", "rtmp://" + stub.localIp() + ":" + CameraStub.STREAM_PORT + "/blinkhd/" + regId);
            ok(ex, data);
        } else if (action.equals("events.json")) {
            ok(ex, cam.has("events") ? cam.get("events") : new JsonArray());
        } else {
            String command = q.getOrDefault("command", "");
            String port = cam.getAsJsonObject("deviceLocation").get("localPort1").getAsString();
            String reply;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + stub.localIp() + ":" + port
                        + "/?action=command&command=" + command).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    reply = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            } catch (IOException e) {
                System.out.println("[cloud] command " + command + " to " + regId + " failed: " + e);
                fail(ex, 502, "device unreachable");
                return;
            }
            System.out.println("[cloud] command " + command + " to " + regId + " -> " + reply);
            JsonObject data = new JsonObject();
            data.addProperty("device_response", reply);
            ok(ex, data);
        }
    }

    private static void ok(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", 200);
        body.add("data", data);
        send(ex, 200, body);
    }

    private static void fail(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        System.out.println("[cloud] -> " + status + " " + message);
        send(ex, status, body);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
