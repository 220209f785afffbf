// Stand-in for the sales API server, which can't be had here: the core of a small HTTP server on
// 127.0.0.1 that answers the app's REST calls from the data in stubs/seed.json.
package com.taltevik.sale.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wire format: POST {apiUrl()}/{module/method} with form fields; reply
 * {"result_code": "SUCCESS" | code, "return_data": ...}. Authenticated actions need the fields
 * user_id and token = md5(user_id + md5(password)), else "AUTH_FAILED".
 * Each area registers its actions in its own class (see start());
 * a new area is one more class and one more line in start().
 */
public class ApiServer {
    public static final String API_PATH = "/restful/salesapp/v2";

    // One action: returns the reply's return_data (JSONObject, JSONArray or String), or throws Failure.
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    // Ends an action with result_code = code.
    public static class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public static class Request {
        public final Map<String, String> params;
        // the seed record of the signed-in user (authenticated actions only)
        public JSONObject user;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String param(String name) throws Failure {
            String value = params.get(name);
            if (value == null) {
                throw new Failure("MISSING_PARAM");
            }
            return value;
        }
    }

    private final File dir;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> authActions = new HashSet<>();
    private JSONObject seed;
    private HttpServer server;
    private MqttClient mqtt;

    // dir holds seed.json and images/
    public ApiServer(File dir) throws Exception {
        this.dir = dir;
        reload();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API_PATH + "/", this::serveAction);
        MainApi.register(this);
        ChangePasswordApi.register(this);
        NoteApi.register(this);
        SearchItemApi.register(this);
        CartApi.register(this);
        ShopApi.register(this);
        CustomerApi.register(this);
        MonitorApi.register(this);
        OrderApi.register(this);
        OrderEditApi.register(this);
        RefundApi.register(this);
        ImageApi.register(this, new File(dir, "images"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // e.g. http://127.0.0.1:41234
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // the value for the app's sale.apiEndpoint
    public String apiUrl() {
        return url() + API_PATH;
    }

    public void post(String action, boolean auth, Handler handler) {
        handlers.put(action, handler);
        if (auth) {
            authActions.add(action);
        }
    }

    public void get(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    // An order event for the shop's monitor screens: topic "newOrder" when an order is placed,
    // "remotePrintOrder" when a remote print is asked for.
    // Sends {"version":"1","data":{"order_id":…}} to the topic the app subscribes, over MqttBroker;
    // with no broker the event is lost, as the server's would be.
    public synchronized void publish(String shopId, String topic, String orderId) {
        try {
            if (mqtt == null || !mqtt.isConnected()) {
                mqtt = new MqttClient(MqttBroker.url(), "stand-in-api-" + UUID.randomUUID(), new MemoryPersistence());
                mqtt.connect();
            }
            JSONObject event = new JSONObject().put("version", "1").put("data", new JSONObject().put("order_id", orderId));
            mqtt.publish("qzs/shop/" + shopId + "/" + topic, event.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            System.err.println("Stand-in API server: no " + topic + " event for order " + orderId + ": " + e);
        }
    }

    // The live data, by top-level key ("users", "shops", ...); tests may change it in place.
    public JSONObject seed() {
        return seed;
    }

    // Reads seed.json again, dropping all changes.
    public synchronized void reload() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
    }

    // The element of seed[list] whose key equals value, or null.
    public JSONObject find(String list, String key, String value) throws Exception {
        JSONArray array = seed.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    public static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private synchronized void serveAction(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(API_PATH.length() + 1);
        JSONObject reply = new JSONObject();
        try {
            Handler handler = handlers.get(action);
            if (handler == null || !exchange.getRequestMethod().equals("POST")) {
                throw new Failure("UNKNOWN_ACTION");
            }
            Request request = new Request(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (authActions.contains(action)) {
                request.user = find("users", "user_id", String.valueOf(request.params.get("user_id")));
                if (request.user == null || !md5(request.user.getString("user_id") + md5(request.user.getString("password"))).equals(request.params.get("token"))) {
                    throw new Failure("AUTH_FAILED");
                }
            }
            Object data = handler.handle(request);
            reply.put("result_code", "SUCCESS").put("return_data", data);
        } catch (Failure f) {
            putFailure(reply, f.code);
        } catch (Exception e) {
            e.printStackTrace();
            putFailure(reply, "ERROR");
        }
        send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void putFailure(JSONObject reply, String code) {
        try {
            reply.put("result_code", code).put("return_data", "");
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String field : body.split("&")) {
            if (!field.isEmpty()) {
                int eq = field.indexOf('=');
                String name = eq < 0 ? field : field.substring(0, eq);
                String value = eq < 0 ? "" : field.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
