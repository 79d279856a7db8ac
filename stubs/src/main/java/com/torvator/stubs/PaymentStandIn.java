/*
 * Stand-in for the outside payment service (billing), on the JDK's HTTP server. It checks each
 * request's signature with the config table's secret and the project's Signer, as the service does,
 * and it never takes a payment:
 * - GET /preinit (amount, partner_id, service_id, order_id, way, phonenumber, signature): a bad
 *   signature gets {"status_id":1,...}; a good one registers the order and gets {"id":..,"status_id":0}.
 * - GET /status (partner_id, service_id, order_id, signature): a bad signature gets HTTP 403, an
 *   order it does not know HTTP 404, a known order status 2, "in progress".
 */
package com.torvator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvator.ruru.common.sign.Signer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class PaymentStandIn {

    private final HttpServer server;
    private final Supplier<String> secret;
    /** External id by order id, for the orders that preinit accepted. */
    private final Map<String, String> orders = new ConcurrentHashMap<>();

    public PaymentStandIn(int port, Supplier<String> secret) throws IOException {
        this.secret = secret;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/preinit", this::preinit);
        server.createContext("/status", this::status);
    }

    public void start() {
        server.start();
    }

    private void preinit(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!signed(exchange, params)) {
            answer(exchange, 200, "{\"status_id\":1,\"status_text\":\"invalid signature\"}");
            return;
        }
        String id = orders.computeIfAbsent(params.get("order_id"), order -> UUID.randomUUID().toString());
        answer(exchange, 200, "{\"id\":\"" + id + "\",\"status_id\":0}");
    }

    private void status(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!signed(exchange, params)) {
            answer(exchange, 403, "{\"status_text\":\"invalid signature\"}");
        } else if (!orders.containsKey(params.get("order_id"))) {
            answer(exchange, 404, "{\"status_text\":\"unknown order\"}");
        } else {
            answer(exchange, 200, "{\"status_id\":2,\"status_text\":\"in progress\"}");
        }
    }

    /**
     * The values are signed in query order. The services' RestTemplate encodes the URL-encoded
     * signature once more, so it is decoded twice before it is compared.
     */
    private boolean signed(HttpExchange exchange, Map<String, String> params) {
        String signature = params.get("signature");
        return signature != null && decode(signature).equals(Signer.calcSignature(exchange.getRequestURI().getRawQuery(), secret.get()));
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
