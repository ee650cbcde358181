/*
 * Drives the mobile-debug control endpoints over HttpURLConnection: pair or resume to get a device
 * session and an optional trust grant, post status updates, poll join, then fetch the manifest and
 * the bootstrap document. Most calls go through requestJson, which opens a connection via open,
 * writes an optional JSON body, reads at most 2 MiB with readBody and turns any non-2xx status
 * into a MobileDebugError. fetchJoin and fetchManifestByUri read through readBody themselves so
 * they can map statuses their own way. pair sends no bearer token, while the other endpoints take
 * a deviceToken such as the one parsed into PairResult. The only state is the normalized baseUrl,
 * and each call opens and disconnects its own connection.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP/JSON control-plane client for pairing, session lifecycle, and bootstrap fetches.
 *
 * Large downloads (manifest archives, file chunks) go through {@link MobileDebugContentClient}
 * instead. GET /join reports a waiting descriptor as a 202 result rather than an error.
 */
public final class MobileDebugSessionClient {
    /**
     * The read timeout bounds each blocking read, not the whole response, so a slow but steady
     * body can take longer than 20 s in total.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * 2 MiB is 2,097,152 bytes, and readBody applies this cap to every response, error bodies
     * included.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;

    /**
     * Every endpoint path and every relative URI in absolute() is appended to this string.
     */
    private final String baseUrl;

    public MobileDebugSessionClient(String baseUrl) throws MobileDebugError {
        // Uses the same normalization as MobileDebugContentClient, and any MobileDebugError it
        // raises escapes the constructor.
        this.baseUrl = MobileDebugContentClient.normalizeBaseUrl(baseUrl);
    }

    /** Result of POST /mobile-debug/v1/pair (first pairing). */
    public static final class PairResult {
        public final String deviceSessionId;
        public final String deviceToken;
        public final String expiresUtc;
        public final String projectId;
        public final String contentId;
        public final String profile;
        public final String manifestUri;
        public final String joinUri;
        /** Server trust grant, filled when the response carries a trust object. */
        public String serverId = "";
        public String trustId = "";
        public String trustToken = "";
        public String trustExpiresUtc = "";

        PairResult(String deviceSessionId, String deviceToken, String expiresUtc, String projectId,
                String contentId, String profile, String manifestUri, String joinUri) {
            this.deviceSessionId = deviceSessionId;
            this.deviceToken = deviceToken;
            this.expiresUtc = expiresUtc;
            this.projectId = projectId;
            this.contentId = contentId;
            this.profile = profile;
            this.manifestUri = manifestUri;
            this.joinUri = joinUri;
        }
    }

    /** Join poll result: 200 = descriptor ready, 202 = keep polling, anything else carries an error. */
    public static final class JoinResult {
        public final int httpStatus;
        public final String state;       // 202 sub-state or ""
        public final long retryAfterMs;  // 202 hint or 0
        public final MobileDebugJoin descriptor; // 200 payload or null
        public final String errorCode;   // error code or null
        public final String errorMessage;

        JoinResult(int httpStatus, String state, long retryAfterMs, MobileDebugJoin descriptor,
                String errorCode, String errorMessage) {
            this.httpStatus = httpStatus;
            this.state = state;
            this.retryAfterMs = retryAfterMs;
            this.descriptor = descriptor;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public boolean waiting() {
            return httpStatus == 202;
        }

        /**
         * 410 join_expired counts as waiting for the next descriptor, like a 202.
         * Everything else that is not a waiting 202 stays terminal.
         */
        public boolean waitingForAttach() {
            return waiting() || (httpStatus == 410 && "join_expired".equals(errorCode));
        }

        public boolean ready() {
            return httpStatus == 200 && descriptor != null;
        }
    }

    /** POST /mobile-debug/v1/pair — redeem the human-readable pairing code. */
    public PairResult pair(String pairingCode, String deviceId, String appBuild, String apiVersion)
            throws MobileDebugError {
        // Passes rememberDevice false, so the request does not ask for a trust grant.
        return pair(pairingCode, deviceId, appBuild, apiVersion, false);
    }

    /** POST /mobile-debug/v1/pair — redeem the code, optionally asking for a server trust grant. */
    public PairResult pair(String pairingCode, String deviceId, String appBuild, String apiVersion,
            boolean rememberDevice) throws MobileDebugError {
        // The boolean is concatenated as the JSON literal true or false, and every string value
        // goes through MobileDebugJson.quote.
        String body = "{\"protocol_version\":1,\"remember_device\":" + rememberDevice + ","
                + "\"pairing_code\":" + MobileDebugJson.quote(pairingCode) + ","
                + "\"device_id\":" + MobileDebugJson.quote(deviceId) + ","
                + "\"app_build\":" + MobileDebugJson.quote(appBuild) + ","
                + "\"api_version\":" + MobileDebugJson.quote(apiVersion) + "}";
        Map<String, Object> root = requestJson(baseUrl + "/mobile-debug/v1/pair", "POST", body, null);
        return parsePair(root);
    }

    /** POST /mobile-debug/v1/resume — trusted re-entry with the OS-held trust token. */
    public PairResult resume(String serverId, String trustId, String trustToken, String deviceId,
            String appBuild, String apiVersion) throws MobileDebugError {
        String body = "{\"protocol_version\":1,"
                + "\"server_id\":" + MobileDebugJson.quote(serverId) + ","
                + "\"trust_id\":" + MobileDebugJson.quote(trustId) + ","
                + "\"device_id\":" + MobileDebugJson.quote(deviceId) + ","
                + "\"app_build\":" + MobileDebugJson.quote(appBuild) + ","
                + "\"api_version\":" + MobileDebugJson.quote(apiVersion) + "}";
        // The trust token is sent only as the bearer header, never in the JSON body.
        Map<String, Object> root = requestJson(baseUrl + "/mobile-debug/v1/resume", "POST", body, trustToken);
        return parsePair(root);
    }

    /** Shared pair/resume response parsing. */
    private PairResult parsePair(Map<String, Object> root) throws MobileDebugError {
        // device_session_id, manifest_uri and join_uri are read with stringOrEmpty, so a missing
        // or non-string value becomes "". The other fields are read with
        // MobileDebugManifest.stringField.
        PairResult result = new PairResult(
                stringOrEmpty(root, "device_session_id"),
                MobileDebugManifest.stringField(root, "device_token"),
                MobileDebugManifest.stringField(root, "expires_utc"),
                MobileDebugManifest.stringField(root, "project_id"),
                MobileDebugManifest.stringField(root, "content_id"),
                MobileDebugManifest.stringField(root, "profile"),
                stringOrEmpty(root, "manifest_uri"),
                stringOrEmpty(root, "join_uri"));
        Object trust = root.get("trust");
        // A trust value of any other type, or none at all, leaves the four trust fields at their
        // "" defaults.
        if (trust instanceof Map) {
            Map<String, Object> t = (Map<String, Object>) trust;
            result.serverId = stringOrEmpty(t, "server_id");
            result.trustId = stringOrEmpty(t, "trust_id");
            result.trustToken = stringOrEmpty(t, "token");
            result.trustExpiresUtc = stringOrEmpty(t, "expires_utc");
        }
        return result;
    }

    /** POST /mobile-debug/v1/devices/{device_session_id}/status. */
    public void postStatus(String deviceToken, String deviceSessionId, String state, String contentId,
            String appBuild, int progress, String errorCode, String errorMessage)
            throws MobileDebugError {
        StringBuilder json = new StringBuilder();
        // A null contentId is sent as "", null error fields are sent as JSON null, and progress is
        // written as a bare number.
        json.append("{\"protocol_version\":1,\"state\":").append(MobileDebugJson.quote(state))
                .append(",\"content_id\":").append(MobileDebugJson.quote(contentId == null ? "" : contentId))
                .append(",\"app_build\":").append(MobileDebugJson.quote(appBuild))
                .append(",\"loading_progress\":").append(progress)
                .append(",\"error_code\":").append(errorCode == null ? "null" : MobileDebugJson.quote(errorCode))
                .append(",\"error_message\":").append(errorMessage == null ? "null" : MobileDebugJson.quote(errorMessage))
                .append("}");
        // The parsed reply is discarded, but requestJson still requires a non-empty JSON object,
        // so an empty 2xx reply throws protocol_body.
        requestJson(baseUrl + "/mobile-debug/v1/devices/"
                + MobileDebugPaths.encodeSegment(deviceSessionId) + "/status",
                "POST", json.toString(), deviceToken);
    }

    /**
     * GET /mobile-debug/v1/join?device_id= — 200 carries the raw descriptor body; 202 reports a
     * pending sub-state. Other statuses surface as results with an error code.
     */
    public JoinResult fetchJoin(String deviceToken, String deviceId) throws MobileDebugError {
        String url = baseUrl + "/mobile-debug/v1/join?device_id="
                + MobileDebugPaths.encodeSegment(deviceId);
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", deviceToken);
            int status = connection.getResponseCode();
            // For statuses of 400 and above readBody reads the error stream, so a server's error
            // JSON is still seen here.
            byte[] body = readBody(connection, status);
            String text = new String(body, "UTF-8");
            if (status == 200) {
                // The raw 200 body goes straight to MobileDebugJoin.parse, and any error that
                // parse raises propagates to the caller.
                return new JoinResult(200, "ready", 0, MobileDebugJoin.parse(text), null, null);
            }
            // An empty body, or a non-2xx body that is not JSON (a gateway's error page), yields a
            // null root, which routes every status below to the synthetic join_http_ code.
            Map<String, Object> root = null;
            try {
                root = text.length() == 0 ? null : MobileDebugJson.parseObject(text);
            } catch (MobileDebugError e) {
                // Unparseable text under a 2xx status is a protocol failure and is rethrown. Under
                // any other status it is swallowed and root stays null.
                if (status / 100 == 2) {
                    throw e;
                }
            }
            // retry_after_ms falls back to 1000 when it is absent. An empty 202 body skips this
            // branch and returns status 202 with code join_http_202 and retryAfterMs 0, so
            // waiting() still reports true.
            if (status == 202 && root != null) {
                return new JoinResult(202, stringOrEmpty(root, "state"),
                        MobileDebugManifest.longField(root, "retry_after_ms", 1000),
                        null, null, null);
            }
            // For example, a 404 with {"error_code":"x"} yields code "x" and an empty message. A
            // 503 HTML page yields "join_http_503" and "Join request failed".
            String code = root == null ? "join_http_" + status : stringOrEmpty(root, "error_code");
            String message = root == null ? "Join request failed" : stringOrEmpty(root, "error_message");
            return new JoinResult(status, "", 0, null,
                    code.length() == 0 ? "join_http_" + status : code, message);
        } catch (MobileDebugError e) {
            // MobileDebugError is rethrown unchanged, so only an IOException is rewrapped as
            // join_io.
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("join_io", "Join request failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on every path, including early returns and thrown errors.
                connection.disconnect();
            }
        }
    }

    /** GET {manifest_uri} from a join descriptor, resolved against the base URL. */
    public MobileDebugManifest fetchManifestByUri(String deviceToken, String manifestUri,
            String expectedTreeHash) throws MobileDebugError {
        String url = absolute(manifestUri);
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", deviceToken);
            int status = connection.getResponseCode();
            // The body is drained before the status check, so an oversized error body fails as
            // response_too_large rather than manifest_http.
            byte[] body = readBody(connection, status);
            // Any other 2xx status, such as 204, is also rejected.
            if (status != 200) {
                throw new MobileDebugError("manifest_http",
                        "Manifest request failed with HTTP " + status);
            }
            // The expected tree hash is passed into the parse step together with the manifest
            // text.
            return MobileDebugManifest.parse(new String(body, "UTF-8"), expectedTreeHash);
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("manifest_io", "Manifest request failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** GET /mobile-debug/v1/bootstrap — the small JSON control document. */
    public MobileDebugBootstrap fetchBootstrap(String deviceToken,
            MobileDebugManifest verifiedManifest) throws MobileDebugError {
        Map<String, Object> root = requestJson(baseUrl + "/mobile-debug/v1/bootstrap", "GET",
                null, deviceToken);
        // The bootstrap is parsed against the manifest the caller supplies.
        return MobileDebugBootstrap.parse(root, verifiedManifest);
    }

    // -- plumbing -----------------------------------------------------------

    private Map<String, Object> requestJson(String url, String method, String jsonBody,
            String deviceToken) throws MobileDebugError {
        HttpURLConnection connection = null;
        try {
            connection = open(url, method, deviceToken);
            // GET callers pass null, so no body or Content-Type is set for them.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] data = jsonBody.getBytes("UTF-8");
                // The length is the UTF-8 byte count, not the character count, so a single "é"
                // counts as 2.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                out.close();
            }
            int status = connection.getResponseCode();
            byte[] body = readBody(connection, status);
            String text = new String(body, "UTF-8");
            // Parsing happens before the status check, so a non-JSON body fails with the parser's
            // error whatever the status.
            Map<String, Object> root = text.length() == 0 ? null : MobileDebugJson.parseObject(text);
            if (status < 200 || status >= 300) {
                // For example, a 403 with {"error_code":"x"} and no message throws ("x", "HTTP
                // 403"). An empty 403 body throws ("http_403", "HTTP 403").
                String code = root == null ? "http_" + status : stringOrEmpty(root, "error_code");
                String message = root == null ? "HTTP " + status : stringOrEmpty(root, "error_message");
                throw new MobileDebugError(code.length() == 0 ? "http_" + status : code,
                        message.length() == 0 ? "HTTP " + status : message);
            }
            // This is reached only by a 2xx reply whose body is empty.
            if (root == null) {
                throw new MobileDebugError("protocol_body", "Empty response from " + url);
            }
            return root;
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("http_io", "Request failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, String method, String deviceToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // pair passes null, so it sends no Authorization header. resume's header carries the trust
        // token.
        if (deviceToken != null && deviceToken.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
        }
        return connection;
    }

    private String absolute(String uri) throws MobileDebugError {
        if (uri == null || uri.length() == 0) {
            throw new MobileDebugError("bad_uri", "Empty URI");
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return uri;
        }
        return uri.charAt(0) == '/' ? baseUrl + uri : baseUrl + "/" + uri;
    }

    private static byte[] readBody(HttpURLConnection connection, int status)
            throws IOException, MobileDebugError {
        InputStream in = null;
        try {
            in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // The check runs before the write, so a body of exactly 2,097,152 bytes passes and
                // one more byte throws, discarding the partial output.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new MobileDebugError("response_too_large",
                            "Response exceeds " + MAX_RESPONSE_BYTES + " bytes");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            if (in != null) {
                // A failure while closing is ignored so that it does not replace the returned
                // bytes or an exception already in flight.
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static String stringOrEmpty(Map<String, Object> root, String key) {
        Object value = root.get(key);
        // A missing key, a JSON null or a number all give "".
        return value instanceof String ? (String) value : "";
    }
}
