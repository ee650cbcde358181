/*
 * Turns a join JSON text into an object of public final fields: protocol version, identifiers,
 * host endpoint, API version and expiry. Any field that fails its check raises a MobileDebugError
 * with a short code. parse reads the text through MobileDebugJson.parseObject and pulls fields
 * with the MobileDebugManifest helpers, and it builds the object only after every check has
 * passed. expiresAt and requireNotExpired hand the stored expiry text to MobileDebugTime, and
 * toJson writes the fields back out as one JSON object.
 */
package com.github.welnerix.mobiledebug;

import java.time.Instant;
import java.util.Map;

/**
 * Parsed join dataset. Parsing checks the protocol version, identifiers, host and that an expiry is present and
 * readable.
 */
@SuppressWarnings("unchecked")
public final class MobileDebugJoin
{
    public final int protocolVersion;
    public final String joinId;
    public final String contentId;
    public final String projectId;
    public final String matchId;
    public final long gameSessionId;
    public final long userId;
    /**
     * Always text. A numeric slot_id in the input is turned into its decimal string during parse.
     */
    public final String slotId;
    public final String hostAddress;
    public final int hostPort;
    public final String apiVersion;
    /**
     * Stored trimmed and checked once by parse. The expiry methods parse it again on every call.
     */
    public final String expiresUtc;

    public MobileDebugJoin(int protocolVersion, String joinId, String contentId, String projectId,
                           String matchId, long gameSessionId, long userId, String slotId,
                           String hostAddress, int hostPort, String apiVersion, String expiresUtc)
    {
        this.protocolVersion = protocolVersion;
        this.joinId = joinId;
        this.contentId = contentId;
        this.projectId = projectId;
        this.matchId = matchId;
        this.gameSessionId = gameSessionId;
        this.userId = userId;
        this.slotId = slotId;
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
        this.apiVersion = apiVersion;
        this.expiresUtc = expiresUtc;
    }

    /**
     * Checks run in the order written, so when several fields are bad, the error code reported
     * belongs to the first failing field.
     */
    public static MobileDebugJoin parse(String json) throws MobileDebugError
    {
        Map<String, Object> root = MobileDebugJson.parseObject(json);
        Object proto = root.get("protocol_version");
        if (proto == null)
            throw new MobileDebugError("protocol_version_missing", "Join protocol_version is required");
        // JSON integers arrive as Long. Values outside int range are rejected because intValue
        // would wrap them: 4294967297 would become 1 and pass the version check.
        if (proto instanceof Long && ((Long)proto < Integer.MIN_VALUE || (Long)proto > Integer.MAX_VALUE))
            throw new MobileDebugError("protocol_version_invalid", "protocol_version is out of range");
        // Numbers with a fraction or exponent arrive as Double, so 1.0 or 1e0 is accepted as
        // version 1, while 1.5 is rejected.
        if (proto instanceof Double && (((Double)proto != Math.floor((Double)proto))
                || ((Double)proto < Integer.MIN_VALUE || (Double)proto > Integer.MAX_VALUE)))
            throw new MobileDebugError("protocol_version_invalid", "protocol_version must be an integer");
        // Strings, booleans, objects and arrays end up here.
        if (!(proto instanceof Long) && !(proto instanceof Double))
            throw new MobileDebugError("protocol_version_invalid", "Join protocol_version must be an integer");
        // The range checks above make this narrowing lossless.
        int protocolVersion = proto instanceof Long ? ((Long)proto).intValue() : ((Double)proto).intValue();
        if (protocolVersion != 1)
            throw new MobileDebugError("unsupported_protocol", "Unsupported join protocol_version " + protocolVersion);

        String contentId = MobileDebugManifest.stringField(root, "content_id");
        if (!MobileDebugPaths.isSafeContentId(contentId))
            throw new MobileDebugError("bad_content_id", "Join content_id must be 64 lowercase hex characters");
        String projectId = MobileDebugManifest.stringField(root, "project_id");
        if (projectId.length() == 0)
            throw new MobileDebugError("bad_project_id", "Join project_id is empty");
        String matchId = MobileDebugManifest.stringField(root, "match_id");
        Object joinIdValue = root.get("join_id");
        // join_id is optional. A missing or non-string value becomes an empty string rather than
        // an error.
        String joinId = joinIdValue instanceof String ? (String)joinIdValue : "";
        // With a -1 default, a fallback to the default fails the positive check below.
        long gameSessionId = MobileDebugManifest.longField(root, "game_session_id", -1);
        if (gameSessionId <= 0)
            throw new MobileDebugError("bad_session", "Join game_session_id must be positive");

        long userId = MobileDebugManifest.longField(root, "user_id", -1);
        if (userId <= 0)
            throw new MobileDebugError("bad_user", "Join user_id must be positive");
        Object slot = root.get("slot_id");
        String slotId;
        // A string slot is kept as given and is only checked as an integer later, in
        // MobileDebugLaunchPreflight.verify. A numeric slot is read back through longField and
        // stored as decimal text, so 3 becomes "3".
        if (slot instanceof String)
            slotId = (String)slot;
        else if (slot instanceof Long || slot instanceof Double)
            slotId = String.valueOf(MobileDebugManifest.longField(root, "slot_id", -1));
        else
            throw new MobileDebugError("bad_slot", "Join slot_id is missing");

        Object hostValue = root.get("host");
        // host must be a nested object holding address and port.
        if (!(hostValue instanceof Map))
            throw new MobileDebugError("bad_host", "Join host must be an object");
        Map<String, Object> host = (Map<String, Object>)hostValue;
        String hostAddress = MobileDebugManifest.stringField(host, "address");
        if (hostAddress.length() == 0)
            throw new MobileDebugError("bad_host", "Join host.address is empty");
        long hostPort = MobileDebugManifest.longField(host, "port", -1);
        // Limits the port to 1..65535, so the int cast when constructing is lossless.
        if (hostPort <= 0 || hostPort > 65535)
            throw new MobileDebugError("bad_host", "Join host.port is invalid");

        // Trimmed before the empty check, so a whitespace-only api_version is rejected.
        String apiVersion = MobileDebugManifest.stringField(root, "api_version").trim();
        if (apiVersion.length() == 0)
            throw new MobileDebugError("bad_api_version", "Join api_version is empty");
        Object expires = root.get("expires_utc");
        // expires_utc must be a non-blank string. Numbers or null are refused here.
        if (!(expires instanceof String) || ((String)expires).trim().length() == 0)
            throw new MobileDebugError("join_expires_missing", "Join expires_utc is required");
        String expiresUtc = ((String)expires).trim();
        // The result is discarded. The call only makes an unreadable timestamp fail parse now
        // rather than at a later expiry check.
        MobileDebugTime.parseUtc(expiresUtc);

        return new MobileDebugJoin(protocolVersion, joinId, contentId, projectId, matchId, gameSessionId,
            userId, slotId, hostAddress, (int)hostPort, apiVersion, expiresUtc);
    }

    public Instant expiresAt() throws MobileDebugError
    {
        return MobileDebugTime.parseUtc(expiresUtc);
    }

    /** See {@link MobileDebugTime#requireNotExpired}. */
    public void requireNotExpired(long nowEpochMillis) throws MobileDebugError
    {
        MobileDebugTime.requireNotExpired(expiresUtc, nowEpochMillis);
    }

    /**
     * game_session_id is written as a quoted string and user_id as a bare number. slot_id is
     * always quoted, so a numeric input slot comes back as a string, and an absent join_id is
     * written as an empty string.
     */
    public String toJson()
    {
        return "{\"protocol_version\":" + protocolVersion + ","
            + "\"join_id\":" + MobileDebugJson.quote(joinId) + ","
            + "\"content_id\":" + MobileDebugJson.quote(contentId) + ","
            + "\"project_id\":" + MobileDebugJson.quote(projectId) + ","
            + "\"match_id\":" + MobileDebugJson.quote(matchId) + ","
            + "\"game_session_id\":" + MobileDebugJson.quote(String.valueOf(gameSessionId)) + ","
            + "\"user_id\":" + userId + ","
            + "\"slot_id\":" + MobileDebugJson.quote(slotId) + ","
            + "\"host\":{\"address\":" + MobileDebugJson.quote(hostAddress) + ",\"port\":" + hostPort + "},"
            + "\"api_version\":" + MobileDebugJson.quote(apiVersion) + ","
            + "\"expires_utc\":" + MobileDebugJson.quote(expiresUtc) + "}";
    }
}
