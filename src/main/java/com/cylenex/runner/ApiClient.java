/*
 * Sends one JSON request to a path under the base address and parses the reply as a single JSON
 * object. get and post both go through request, which adds a bearer header only when a token is
 * set and writes a body only for post. Any status of 400 or above throws ApiException before the
 * body is read. The connection is disconnected on every path, including failures.
 */
package com.cylenex.runner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the Runner server. The server's base address is the "runner.server" system
 * property, read when the client is made; by default this machine.
 */
public class ApiClient {
    /**
     * Paths are joined by plain concatenation, so each path must begin with a slash, as in
     * "/api/mobile/login".
     */
    private final String base = System.getProperty("runner.server", "http://127.0.0.1:8080");
    /**
     * A null token sends no Authorization header, which is how the login call is made.
     */
    private String token;

    public ApiClient(String token) { this.token = token; }

    public void setToken(String token) { this.token = token; }

    public JSONObject get(String path) throws IOException, JSONException { return request("GET", path, null); }

    public JSONObject post(String path, JSONObject body) throws IOException, JSONException { return request("POST", path, body); }

    private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connect may take up to 10 s and each read up to 15 s; either limit ends the call
            // with an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body is sent as UTF-8 bytes.
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // This call sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            // The status travels with the exception so callers can tell 401 apart from other
            // errors.
            if (status >= 400) throw new ApiException(status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1; ) text.write(buffer, 0, read);
                // An empty body or a top-level JSON array fails here with JSONException.
                return new JSONObject(text.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** An HTTP error status from the server. */
    public static class ApiException extends IOException {
        public final int status;

        public ApiException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
