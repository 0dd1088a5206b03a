/*
 * Requests to the shop's servers over HttpURLConnection. A token is sent as a Bearer Authorization
 * header and a JSON body as application/json; the status code and body come back as they are, an
 * error status included. The system property dalriren.server (for example http://127.0.0.1:8080)
 * points https://shop.example and https://api.shop.example at a server on this machine, such as
 * the stub server in stubs/; unset, the URLs are used as given.
 */
package app.main;

import http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ApiClient {
    private static final String[] SERVERS = {"https://api.shop.example", "https://shop.example"};

    private ApiClient() {
    }

    public static HttpResponse get(String url, String token, int timeoutSeconds) throws IOException {
        return send(url, "GET", token, null, timeoutSeconds);
    }

    public static HttpResponse request(String url, String method, String token, String jsonBody) throws IOException {
        return send(url, method, token, jsonBody, 15);
    }

    static String resolve(String url) {
        String server = System.getProperty("dalriren.server");
        if (server != null && !server.isEmpty()) {
            for (String named : SERVERS) {
                if (url.startsWith(named + "/")) {
                    return server + url.substring(named.length());
                }
            }
        }
        return url;
    }

    private static HttpResponse send(String url, String method, String token, String jsonBody, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            return new HttpResponse(statusCode, body.toString(StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
