/*
 * Stand-in for the game's server (config.json's baseUrl), which can't be had here. It listens on
 * loopback and answers GET /gc, GET /sdc and /opay (okstate, create, cancel, verify, verify_list)
 * in the JSON shapes the SDK reads, keeping the orders it creates: verify knows a created order,
 * and a cancelled one answers 40009. The public fields are its settings; requests keeps each
 * request line. The example and the tests start it.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    private static HttpServer server;

    /** When not 200, every request is answered with this HTTP status, as by a server that is down. */
    public static volatile int status = 200;
    /** /gc's "log" value. */
    public static volatile String log = "close";
    /** /sdc's "redeem" value. */
    public static volatile String redeem = "default";
    /** okstate's "state" value. */
    public static volatile String okState = "open";
    /** When not 0, create answers this code with createErrorMessage. */
    public static volatile int createErrorCode;
    public static volatile String createErrorMessage = "";
    /** Orders by id: product_id, order_type, uid and status (created, cancelled, paid). */
    public static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** Each request as "METHOD path?query" and, for a POST with a body, " body". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static int orderCount;

    /** Starts the server on baseUrl's port on loopback; a second call keeps the first server. */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) return;
        int port = URI.create(baseUrl).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        if (status != 200) {
            reply(exchange, status, "{\"code\":" + status + ",\"message\":\"unavailable\"}");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/gc":
                    answer = new JSONObject().put("code", 0).put("data", new JSONObject().put("log", log)).toString();
                    break;
                case "/sdc":
                    answer = new JSONObject().put("redeem", redeem).toString();
                    break;
                case "/opay":
                    answer = pay(params, body).toString();
                    break;
                default:
                    reply(exchange, 404, "{\"code\":404,\"message\":\"not found\"}");
                    return;
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"code\":400,\"message\":\"bad request\"}");
            return;
        }
        reply(exchange, 200, answer);
    }

    private static synchronized JSONObject pay(Map<String, String> params, String body) throws JSONException {
        String action = String.valueOf(params.get("action"));
        switch (action) {
            case "okstate":
                return new JSONObject().put("code", 200).put("state", okState);
            case "create": {
                if (createErrorCode != 0) return error(createErrorCode, createErrorMessage);
                String orderId = "order-" + (++orderCount);
                Map<String, String> order = new HashMap<>();
                order.put("product_id", params.get("product_id"));
                order.put("order_type", params.get("order_type"));
                order.put("uid", params.get("uid"));
                order.put("status", "created");
                orders.put(orderId, order);
                return new JSONObject().put("code", 200).put("data", new JSONObject().put("order_id", orderId));
            }
            case "cancel": {
                Map<String, String> order = orders.get(params.get("order_id"));
                if (order == null) return error(40004, "order not found");
                order.put("status", "cancelled");
                return new JSONObject().put("code", 200);
            }
            case "verify": {
                JSONObject entry = new JSONObject().put("order_id", params.get("order_id"))
                        .put("product_id", params.get("product_id")).put("token", params.get("token"));
                JSONObject refused = verify(entry);
                if (refused != null) return refused;
                return new JSONObject().put("code", 200).put("data", entry);
            }
            case "verify_list": {
                JSONArray entries = new JSONArray(body);
                JSONArray verified = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    if (verify(entries.getJSONObject(i)) == null) verified.put(entries.getJSONObject(i));
                }
                return new JSONObject().put("code", 200).put("data", verified);
            }
            default:
                return error(40000, "unknown action " + action);
        }
    }

    /** Marks the entry's order paid; null when it is, otherwise the refusal. */
    private static JSONObject verify(JSONObject entry) throws JSONException {
        Map<String, String> order = orders.get(entry.optString("order_id"));
        if (order == null) return error(40004, "order not found");
        if ("cancelled".equals(order.get("status"))) return error(40009, "order cancelled");
        if (!order.get("product_id").equals(entry.optString("product_id"))) return error(40001, "product mismatch");
        order.put("status", "paid");
        return null;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
