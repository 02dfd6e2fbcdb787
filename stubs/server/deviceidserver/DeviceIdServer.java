/*
 * Replacement for the customer's device-id server, which can't be had here. It serves
 * POST /event on a loopback port and keeps its state in memory: the device a token was first seen
 * with keeps its device_uid, a new device gets its desired_uid, and each device has one user_uid.
 * Built with the tests; the tests and the example use it.
 */
package deviceidserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceIdServer {

    private final HttpServer server;
    private final Map<String, String> deviceUidByToken = new HashMap<>();
    private final Map<String, String> userUidByDevice = new HashMap<>();

    /** Starts serving on the given loopback port; 0 takes any free one. */
    public DeviceIdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/event", this::handleEvent);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleEvent(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] response = answer(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private synchronized JSONObject answer(String body) {
        try {
            JSONObject request = new JSONObject(body);
            if (!"in.device_identification".equals(request.optString("type"))) {
                return error(1, "unknown event type: " + request.optString("type"));
            }
            JSONArray tokens = request.optJSONArray("tokens");
            if (tokens == null || tokens.length() == 0) {
                return error(2, "no tokens");
            }
            String deviceUid = null;
            for (int i = 0; i < tokens.length() && deviceUid == null; i++) {
                deviceUid = deviceUidByToken.get(tokens.getString(i));
            }
            if (deviceUid == null) {
                deviceUid = request.getString("desired_uid");
            }
            for (int i = 0; i < tokens.length(); i++) {
                deviceUidByToken.put(tokens.getString(i), deviceUid);
            }
            String userUid = userUidByDevice.computeIfAbsent(deviceUid, device -> UUID.randomUUID().toString());
            return new JSONObject().put("rc", 0).put("device_uid", deviceUid).put("user_uid", userUid);
        } catch (JSONException e) {
            return error(3, "bad request: " + e.getMessage());
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("rc", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
