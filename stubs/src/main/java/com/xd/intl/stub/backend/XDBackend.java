// Stand-in for the game SDK's backend (the API hosts api-*.example, the IP lookup geo.example and
// the cloud log store), which can't be had: an HTTP server on 127.0.0.1 on a free port. The SDK is
// pointed at it with HostManager.getInstance().setHost(backend.url()). State is real: the games
// (client id -> the config the SDK fetches at init), the agreement confirmations, where this
// machine is, the cloud log entries. API replies use the SDK's envelope: {"code": 200, "data": ...},
// an error {"code": n, "error_msg": ..., "detail": ...}. It also serves the plain web pages that a
// game's config names (the agreement and customer-service pages).
// Endpoints are a route table ("METHOD /path", a trailing "*" matches any rest); each part of the
// SDK adds its own with route(...).
package com.xd.intl.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XDBackend implements AutoCloseable {
    public static final int SUCCESS = 200;
    private static final Gson GSON = new Gson();

    /** One request as a route sees it. */
    public static final class Request {
        public final String method, path, rawQuery, body;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String rawQuery, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.query = query(rawQuery);
            this.headers = headers;
            this.body = body;
        }

        /** The path and query as the client sent them, e.g. "/api/account/v1/info?lang=en_US". */
        public String rawPathAndQuery() {
            return rawQuery == null ? path : path + "?" + rawQuery;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A reply: an HTTP status, its body, its content type and other headers (a redirect's Location). */
    public static final class Reply {
        final int status;
        final String body;
        final String contentType;
        final Map<String, String> headers = new HashMap<>();

        private Reply(int status, String body) {
            this(status, body, "application/json; charset=utf-8");
        }

        private Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply ok(Object data) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", SUCCESS);
            envelope.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
            return new Reply(200, envelope.toString());
        }

        public static Reply error(int code, String message) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", code);
            envelope.addProperty("error_msg", message);
            envelope.addProperty("detail", message);
            return new Reply(200, envelope.toString());
        }

        public static Reply raw(int status, String body) {
            return new Reply(status, body);
        }

        /** A web page that the SDK shows in a web view. */
        public static Reply html(String title, String body) {
            return new Reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
        }

        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "");
            reply.headers.put("Location", location);
            return reply;
        }
    }

    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    /** Each game: its client id -> the configs its init fetches. */
    public final Map<String, JsonObject> games = new ConcurrentHashMap<>();
    /** Each agreement confirmation, as its JSON body. */
    public final List<JsonObject> agreementConfirmations = new CopyOnWriteArrayList<>();
    /** Each cloud log entry, as its "content" JSON. */
    public final List<JsonObject> cloudLogs = new CopyOnWriteArrayList<>();
    /** Where this machine is for the IP lookup (countryCode, city, timeZone); null: unknown. */
    public volatile JsonObject location;

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final HttpServer server;

    public XDBackend() throws IOException {
        route("GET /api/init/v1/config", this::config);
        route("POST /api/account/v1/agreement/confirm", this::confirmAgreement);
        route("GET /myloc2", request -> location == null
                ? Reply.raw(404, "unknown location") : Reply.raw(200, location.toString()));
        route("POST /logstores/*", this::cloudLog);
        // The agreement page (a game's agreementConfig.agreementUrl) links to its privacy policy.
        route("GET /agreement", request -> Reply.html("User Agreement",
                "<p>Terms of use of the game.</p><p><a href=\"/agreement/privacy\">Privacy Policy</a></p>"));
        route("GET /agreement/privacy", request -> Reply.html("Privacy Policy", "<p>What the game collects and why.</p>"));
        // The customer-service page (a game's reportUrl).
        route("GET /customer-service", request -> Reply.html("Customer Service",
                "<p>Tell the game's support team what happened.</p>"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void route(String methodAndPath, Route route) {
        routes.put(methodAndPath, route);
    }

    /** Adds a game whose init config is configs (appId, region, agreementConfig, ...). */
    public void addGame(String clientId, JsonObject configs) {
        games.put(clientId, configs);
    }

    private Reply config(Request request) {
        JsonObject configs = games.get(request.query.get("clientId"));
        if (configs == null) {
            return Reply.error(404, "unknown client " + request.query.get("clientId"));
        }
        JsonObject data = new JsonObject();
        data.add("configs", configs);
        return Reply.ok(data);
    }

    private Reply confirmAgreement(Request request) {
        JsonObject confirmation = request.json();
        if (!confirmation.has("clientId") || !games.containsKey(confirmation.get("clientId").getAsString())) {
            return Reply.error(404, "unknown client");
        }
        agreementConfirmations.add(confirmation);
        JsonObject data = new JsonObject();
        data.add("agreementRegion", confirmation.get("agreementRegion"));
        data.add("agreementVersion", confirmation.get("agreementVersion"));
        return Reply.ok(data);
    }

    private Reply cloudLog(Request request) {
        JsonArray logs = request.json().getAsJsonArray("__logs__");
        for (JsonElement log : logs) {
            cloudLogs.add(JsonParser.parseString(log.getAsJsonObject().get("content").getAsString()).getAsJsonObject());
        }
        return Reply.raw(200, "");
    }

    private synchronized Route find(String method, String path) {
        Route route = routes.get(method + " " + path);
        if (route != null) {
            return route;
        }
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("*") && (method + " " + path).startsWith(key.substring(0, key.length() - 1))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = find(exchange.getRequestMethod(), path);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route == null ? Reply.raw(404, "no route " + path)
                    : route.handle(new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body));
        } catch (RuntimeException e) {
            reply = Reply.raw(400, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
