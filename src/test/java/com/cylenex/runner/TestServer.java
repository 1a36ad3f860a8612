/*
 * Runs a loopback HTTP server that logs each request as method, path, Authorization header and
 * body, then replies with the status and body that answer set for that path, or 404 with "{}". The
 * constructor starts it and publishes its address in the runner.server property, so answers can be
 * set before or while the client runs, and close stops it.
 */
package com.cylenex.runner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for tests: answers each path with a set status and body, and points ApiClient at itself. */
final class TestServer implements AutoCloseable {
    /**
     * Each value is {Integer status, String body}; the handler casts in that order.
     */
    final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "{}"});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The UTF-8 byte count, not the string length, keeps multi-byte bodies whole.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // Each new instance overwrites this property with its own port.
        System.setProperty("runner.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    void answer(String path, int status, String body) { answers.put(path, new Object[]{status, body}); }

    @Override public void close() { server.stop(0); }
}
