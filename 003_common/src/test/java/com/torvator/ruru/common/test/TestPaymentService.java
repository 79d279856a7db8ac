/*
 * Runs a JDK HttpServer on a free localhost port. It answers every path with one settable status
 * and JSON body and records each raw query string. Tests call answer before triggering a request,
 * read queries afterwards and close the server when done.
 */
package com.torvator.ruru.common.test;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every request with the HTTP status and JSON body a test sets, and keeps the queries.
 */
public class TestPaymentService implements AutoCloseable {

    /**
     * Thread-safe list, because the server's handler thread adds entries while the test thread
     * reads them.
     */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * volatile, so values set by answer on the test thread are seen by the handler thread.
     */
    private volatile int status = 200;
    private volatile String body = "{}";

    public TestPaymentService() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query keeps its percent-encoding, so tests decode the signature themselves.
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
