// Stand-in for the app's server, which can't be had here: a small working replacement of the one
// call the app makes, POST <dppServer>googleplay/subscriptions, on 127.0.0.1. Tests and runs hand
// its base URL to PaymentActivity as the dppServer extra.
package dppserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DppServer implements AutoCloseable {

    private static final String BASE_PATH = "/api/v2/";
    private static final String[] FIELDS = {"username", "order_id", "product_id", "app_origin"};

    /** username to the product and order of its subscription. */
    public final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on the given port of 127.0.0.1; 0 takes any free one. */
    public DppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !(BASE_PATH + "googleplay/subscriptions").equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "{\"status\":\"error\",\"message\":\"not found\"}");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "{\"status\":\"error\",\"message\":\"bad json\"}");
            return;
        }
        for (String field : FIELDS) {
            if (body.isNull(field) || body.optString(field).isEmpty()) {
                answer(exchange, 400, "{\"status\":\"error\",\"message\":\"missing " + field + "\"}");
                return;
            }
        }
        subscriptions.put(body.optString("username"), body.optString("product_id") + " " + body.optString("order_id"));
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
