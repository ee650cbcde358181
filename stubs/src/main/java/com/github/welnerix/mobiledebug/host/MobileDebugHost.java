// Stand-in for the editor's mobile-debug Host (an outside program that can't be had): a small HTTP
// server on 127.0.0.1 that really pairs devices (one-time pairing codes, bearer tokens, a
// remembered trust), serves a content folder as a manifest (sizes, sha256) and its files (ranged),
// records status posts, answers join (waiting, then a descriptor) and the public-resource
// bootstrap. Nothing listens on the game endpoint a join names: the engine is not rebuilt.
// Run: MobileDebugHost <content folder> [bootstrap]  (prints the pairing link).
package com.github.welnerix.mobiledebug.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MobileDebugHost {
    public static final String API_VERSION = "2000";
    private static final String PREFIX = "/mobile-debug/v1/";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A paired device: its session, the user and slot it plays, and its join polls. */
    private static final class Device {
        final String sessionId = token(8), deviceId;
        final int slot;
        int joinPolls;

        Device(String deviceId, int slot) {
            this.deviceId = deviceId;
            this.slot = slot;
        }
    }

    public final File folder;
    public final String projectId, contentId;
    /** Each status post, as "state" or "state error_code". */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    /** Join polls a device waits (202) before its descriptor is ready. */
    public volatile int waitingPolls = 1;
    /** How long a join descriptor stays valid from when it is handed out. */
    public volatile long joinLifetimeMs = 10 * 60_000L;
    /** Public-resource mode: the pairing names no join, the device fetches the bootstrap. */
    public volatile boolean bootstrap;
    /** The engine's game endpoint port that join descriptors name. */
    public volatile int gamePort = 7777;

    private final String serverId = token(8);
    private final TreeMap<String, File> files = new TreeMap<>();
    private final JsonObject manifest = new JsonObject();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> trusts = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int gameSessions;

    public MobileDebugHost(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        list(this.folder, "");
        if (files.isEmpty())
            throw new IOException("No content in " + folder);
        JsonArray entries = new JsonArray();
        StringBuilder identity = new StringBuilder();
        long total = 0;
        for (Map.Entry<String, File> file : files.entrySet()) {
            JsonObject entry = new JsonObject();
            String sha256 = sha256(Files.readAllBytes(file.getValue().toPath()));
            entry.addProperty("path", file.getKey());
            entry.addProperty("size", file.getValue().length());
            entry.addProperty("sha256", sha256);
            entries.add(entry);
            identity.append(file.getKey()).append('\n').append(sha256).append('\n');
            total += file.getValue().length();
        }
        projectId = this.folder.getName();
        contentId = sha256(identity.toString().getBytes(StandardCharsets.UTF_8));
        manifest.addProperty("protocol_version", 1);
        manifest.addProperty("content_id", contentId);
        manifest.addProperty("project_id", projectId);
        manifest.addProperty("api_version", API_VERSION);
        manifest.addProperty("profile", "quick");
        manifest.add("files", entries);
        manifest.addProperty("total_bytes", total);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
    }

    public MobileDebugHost start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues a one-time pairing code, as the editor shows it to the person who pairs. */
    public String newPairingCode() {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.add(code);
        return code;
    }

    /** The pairing link for a code: {@code sce-mobile-debug://pair?host=<base URL>&code=<code>}. */
    public String pairingLink(String code) {
        return "sce-mobile-debug://pair?host=" + URLEncoder.encode(baseUrl(), StandardCharsets.UTF_8)
                + "&code=" + code;
    }

    private void list(File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                list(child, prefix + child.getName() + "/");
            else
                files.put(prefix + child.getName(), child);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("pair")) {
                pair(exchange);
                return;
            }
            if (method.equals("POST") && path.equals("resume")) {
                resume(exchange);
                return;
            }
            Device device = devices.get(bearer(exchange));
            if (device == null) {
                error(exchange, 401, "unauthorized", "Unknown or missing device token");
            } else if (method.equals("POST") && path.equals("devices/" + device.sessionId + "/status")) {
                JsonObject body = body(exchange);
                statuses.add(body.get("state").getAsString()
                        + (body.get("error_code").isJsonNull() ? "" : " " + body.get("error_code").getAsString()));
                send(exchange, 200, new JsonObject());
            } else if (method.equals("GET") && path.equals("join")) {
                join(exchange, device);
            } else if (method.equals("GET") && path.equals("bootstrap")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("protocol_version", 1);
                answer.addProperty("content_id", contentId);
                answer.addProperty("project_id", projectId);
                answer.addProperty("api_version", API_VERSION);
                answer.addProperty("public_server", "e1.resources.example");
                answer.addProperty("public_tag", "test");
                send(exchange, 200, answer);
            } else if (method.equals("GET") && path.equals("content/" + contentId + "/manifest")) {
                send(exchange, 200, manifest);
            } else if (method.equals("GET") && path.startsWith("content/" + contentId + "/files/")
                    && files.containsKey(path.substring(("content/" + contentId + "/files/").length()))) {
                file(exchange, files.get(path.substring(("content/" + contentId + "/files/").length())));
            } else {
                error(exchange, 404, "not_found", "No such resource: " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "bad_request", String.valueOf(e.getMessage()));
        }
    }

    private void pair(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        if (!codes.remove(body.get("pairing_code").getAsString())) {
            error(exchange, 403, "pairing_code_invalid", "The pairing code is wrong or already used");
            return;
        }
        session(exchange, body.get("device_id").getAsString(), body.get("remember_device").getAsBoolean());
    }

    private void resume(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String trustToken = bearer(exchange);
        Device trusted = trustToken == null ? null : trusts.get(trustToken);
        if (trusted == null || !serverId.equals(body.get("server_id").getAsString())
                || !trusted.sessionId.equals(body.get("trust_id").getAsString())) {
            error(exchange, 401, "trust_invalid", "The remembered trust is unknown to this Host");
            return;
        }
        trusts.remove(trustToken);
        session(exchange, body.get("device_id").getAsString(), true);
    }

    private void session(HttpExchange exchange, String deviceId, boolean remember) throws IOException {
        Device device = new Device(deviceId, devices.size());
        String token = token(24);
        devices.put(token, device);
        JsonObject answer = new JsonObject();
        answer.addProperty("device_session_id", device.sessionId);
        answer.addProperty("device_token", token);
        answer.addProperty("expires_utc", Instant.now().plusSeconds(3600).toString());
        answer.addProperty("project_id", projectId);
        answer.addProperty("content_id", contentId);
        answer.addProperty("profile", "quick");
        answer.addProperty("manifest_uri", PREFIX + "content/" + contentId + "/manifest");
        if (!bootstrap)
            answer.addProperty("join_uri", PREFIX + "join");
        if (remember) {
            String trustToken = token(24);
            trusts.put(trustToken, device);
            JsonObject trust = new JsonObject();
            trust.addProperty("server_id", serverId);
            trust.addProperty("trust_id", device.sessionId);
            trust.addProperty("token", trustToken);
            trust.addProperty("expires_utc", Instant.now().plusSeconds(30 * 86400L).toString());
            answer.add("trust", trust);
        }
        send(exchange, 200, answer);
    }

    private void join(HttpExchange exchange, Device device) throws IOException {
        JsonObject answer = new JsonObject();
        if (++device.joinPolls <= waitingPolls) {
            answer.addProperty("state", "waiting_for_match");
            answer.addProperty("retry_after_ms", 200);
            send(exchange, 202, answer);
            return;
        }
        int session;
        synchronized (this) {
            session = ++gameSessions;
        }
        JsonObject host = new JsonObject();
        host.addProperty("address", "127.0.0.1");
        host.addProperty("port", gamePort);
        answer.addProperty("protocol_version", 1);
        answer.addProperty("join_id", "join-" + session);
        answer.addProperty("content_id", contentId);
        answer.addProperty("project_id", projectId);
        answer.addProperty("match_id", "match-" + session);
        answer.addProperty("game_session_id", session);
        answer.addProperty("user_id", 1000 + device.slot);
        answer.addProperty("slot_id", device.slot);
        answer.add("host", host);
        answer.addProperty("api_version", API_VERSION);
        answer.addProperty("expires_utc", Instant.now().plusMillis(joinLifetimeMs).toString());
        send(exchange, 200, answer);
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        long size = file.length(), start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= size && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (start > 0)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, size - start == 0 ? -1 : size - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", code);
        answer.addProperty("error_message", message);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MobileDebugHost <content folder> [bootstrap]");
            System.exit(2);
        }
        MobileDebugHost host = new MobileDebugHost(new File(args[0]));
        host.bootstrap = args.length > 1 && args[1].equals("bootstrap");
        host.start();
        System.out.println("Mobile debug Host " + host.baseUrl() + " serving " + host.folder
                + " (content " + host.contentId + ")");
        String code = host.newPairingCode();
        System.out.println("Pairing code " + code + "; link: " + host.pairingLink(code));
    }
}
