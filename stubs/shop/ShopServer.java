/*
 * Stub server: a small working stand-in, for runs and tests on this machine, for the two servers
 * the app talks to and that can't be had here: the shop's API (https://api.shop.example) and its
 * site's update manifest (https://shop.example/downloads/android.json). Point the app at it with
 * the system property dalriren.server=http://127.0.0.1:PORT.
 *
 * Every answer is computed from a JSON data file, read on each request and written back after a
 * change, so a run can add notifications while the server is up:
 *   {"tokens": {"TOKEN": "ACCOUNT"},
 *    "notifications": [{"id", "account", "audience", "title", "body", "url", "read_at"}],
 *    "manifest": {"versionCode", "minVersionCode", "versionName", "url", "notes"}}
 *
 * Start: java ShopServer PORT DATA_FILE (README: with org.json on the class path).
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    static final int PAGE_SIZE = 20;
    static final String[] AUDIENCES = {"customer", "vendor"};

    private final Path data;

    private ShopServer(Path data) {
        this.data = data;
    }

    /** Serves DATA on 127.0.0.1:port (0 picks a free port) until stopped. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ShopServer shop = new ShopServer(data);
        server.createContext("/", shop::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            JSONObject db = new JSONObject(Files.readString(data));
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/downloads/android.json")) {
                JSONObject manifest = db.optJSONObject("manifest");
                status = manifest == null ? 404 : 200;
                body = manifest == null ? error("no manifest") : manifest;
            } else if (path.startsWith("/api/v1/me/notifications")) {
                String account = account(db, exchange.getRequestHeaders().getFirst("Authorization"));
                if (account == null) {
                    status = 401;
                    body = error("unauthenticated");
                } else if (method.equals("GET") && path.equals("/api/v1/me/notifications/summary")) {
                    status = 200;
                    body = summary(db, account);
                } else if (method.equals("GET") && path.equals("/api/v1/me/notifications")) {
                    status = 200;
                    body = list(db, account, query(exchange.getRequestURI().getRawQuery()));
                } else if (method.equals("POST") && path.equals("/api/v1/me/notifications/read")) {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    status = 200;
                    body = markRead(db, account, request);
                } else {
                    status = 404;
                    body = error("not found");
                }
            } else {
                status = 404;
                body = error("not found");
            }
        } catch (JSONException e) {
            status = 400;
            body = error(e.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("message", String.valueOf(message)));
    }

    private static String account(JSONObject db, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        JSONObject tokens = db.optJSONObject("tokens");
        return tokens == null ? null : tokens.optString(authorization.substring(7), null);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The account's notifications of one audience. */
    private static List<JSONObject> notifications(JSONObject db, String account, String audience) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = db.optJSONArray("notifications");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item != null && account.equals(item.optString("account")) && audience.equals(item.optString("audience"))) {
                found.add(item);
            }
        }
        return found;
    }

    private static JSONObject summary(JSONObject db, String account) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String audience : AUDIENCES) {
            int unread = 0;
            for (JSONObject item : notifications(db, account, audience)) {
                if (item.isNull("read_at")) {
                    unread++;
                }
            }
            counts.put(audience, unread);
        }
        return counts;
    }

    private static JSONObject list(JSONObject db, String account, Map<String, String> params) throws JSONException {
        List<JSONObject> items = notifications(db, account, params.getOrDefault("audience", ""));
        items.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            JSONObject item = items.get(i);
            out.put(new JSONObject().put("id", item.optLong("id")).put("title", item.opt("title")).put("body", item.opt("body"))
                    .put("url", item.isNull("url") ? JSONObject.NULL : item.opt("url")).put("read_at", item.isNull("read_at") ? JSONObject.NULL : item.opt("read_at")));
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject markRead(JSONObject db, String account, JSONObject request) throws JSONException, IOException {
        Set<Long> ids = new HashSet<>();
        JSONArray requested = request.getJSONArray("ids");
        for (int i = 0; i < requested.length(); i++) {
            ids.add(requested.getLong(i));
        }
        int updated = 0;
        for (JSONObject item : notifications(db, account, request.getString("audience"))) {
            if (ids.contains(item.optLong("id")) && item.isNull("read_at")) {
                item.put("read_at", Instant.now().toString());
                updated++;
            }
        }
        Files.writeString(data, db.toString(2));
        return new JSONObject().put("updated", updated);
    }
}
