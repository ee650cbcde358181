/*
 * Turns a Host manifest JSON body into an immutable MobileDebugManifest, or rejects it with a
 * coded MobileDebugError at the first rule it breaks. parse reads the root object through
 * MobileDebugJson and checks the protocol version, content id, project id, api_version and
 * profile. It then walks the files array, validating each path through MobileDebugPaths and
 * checking each size and sha256, while keeping the sizes under the per-file and total caps. The
 * stringField and longField helpers coerce raw parsed values, and a free-text preparation summary
 * is built from optional keys before the private constructor freezes the entry list.
 */
package com.github.welnerix.mobiledebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Parsed Host content manifest. */
public final class MobileDebugManifest {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Per-entry cap of 2 GiB; together with the 8 GiB total cap, which parse checks after each
     * addition, the running sum stays far below Long.MAX_VALUE.
     */
    public static final long MAX_FILE_SIZE = 2L * 1024L * 1024L * 1024L;
    public static final long MAX_TOTAL_SIZE = 8L * 1024L * 1024L * 1024L;

    /**
     * One file listed by the manifest; when built by parse, its path has passed
     * validateRelativePath and its sha256 is 64 lowercase hex characters.
     */
    public static final class Entry {
        public final String path;
        public final long size;
        public final String sha256;
        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
        @Override public String toString() { return path + " (" + size + " bytes)"; }
    }

    public final int protocolVersion;
    public final String contentId;
    public final String projectId;
    public final String apiVersion;
    public final String profile;
    /**
     * Recomputed in the constructor from files, so it equals the sum parse checked against
     * MAX_TOTAL_SIZE and against any declared total_bytes.
     */
    public final long totalSize;
    public final String preparationSummary;
    public final List<Entry> files;

    private MobileDebugManifest(int protocolVersion, String contentId, String projectId,
            String apiVersion, String profile, List<Entry> files, String preparationSummary) {
        this.protocolVersion = protocolVersion;
        this.contentId = contentId;
        this.projectId = projectId;
        this.apiVersion = apiVersion;
        this.profile = profile;
        // The list is wrapped rather than copied, so callers cannot add or remove entries through
        // files.
        this.files = Collections.unmodifiableList(files);
        this.preparationSummary = preparationSummary;
        long total = 0L;
        for (Entry entry : files) {
            total += entry.size;
        }
        this.totalSize = total;
    }

    /** Parse and validate a manifest body fetched for requestedContentId. */
    public static MobileDebugManifest parse(String body, String requestedContentId) throws MobileDebugError {
        Map<String, Object> root = MobileDebugJson.parseObject(body);

        Object protocolValue = root.get("protocol_version");
        if (protocolValue == null) {
            throw new MobileDebugError("protocol_version_missing", "Manifest protocol_version is required");
        }
        int protocol;
        // A Long is range-checked before the narrowing cast, so a value such as 4294967297 cannot
        // wrap around to 1 and pass the version check.
        if (protocolValue instanceof Long) {
            long longValue = (Long) protocolValue;
            if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
                throw new MobileDebugError("protocol_version_invalid", "protocol_version is out of range");
            }
            protocol = (int) longValue;
        } else if (protocolValue instanceof Double) {
            double doubleValue = (Double) protocolValue;
            // A Double is accepted only when it has no fractional part and fits an int: 1.0
            // becomes 1, while 1.5 and infinities are rejected, and NaN fails the floor
            // comparison.
            if (doubleValue != Math.floor(doubleValue) || doubleValue < Integer.MIN_VALUE || doubleValue > Integer.MAX_VALUE) {
                throw new MobileDebugError("protocol_version_invalid", "protocol_version must be an integer");
            }
            protocol = (int) doubleValue;
        } else {
            throw new MobileDebugError("protocol_version_invalid", "Manifest protocol_version must be an integer");
        }
        if (protocol != PROTOCOL_VERSION) {
            throw new MobileDebugError("unsupported_protocol",
                    "Unsupported protocol_version " + protocol + " (expected " + PROTOCOL_VERSION + ")");
        }

        String contentId = stringField(root, "content_id");
        // stringField has already rejected a missing or non-string id; this check then demands
        // exactly 64 lowercase hex characters.
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "content_id must be 64 lowercase hex characters");
        }
        // A null or empty requestedContentId skips the comparison, so any valid id in the manifest
        // is accepted.
        if (requestedContentId != null && requestedContentId.length() > 0 && !requestedContentId.equals(contentId)) {
            throw new MobileDebugError("content_id_mismatch",
                    "Manifest content_id '" + contentId + "' does not match requested '" + requestedContentId + "'");
        }

        String projectId = stringField(root, "project_id");
        if (projectId.length() == 0) {
            throw new MobileDebugError("bad_project_id", "Manifest project_id is empty");
        }
        String apiVersion = apiVersionField(root);
        String profile = stringField(root, "profile");
        if (!profile.equals("quick") && !profile.equals("full")) {
            throw new MobileDebugError("bad_profile", "profile must be quick or full, got '" + profile + "'");
        }

        Object filesValue = root.get("files");
        if (!(filesValue instanceof List)) {
            throw new MobileDebugError("bad_files", "Manifest files must be an array");
        }
        List<?> rawFiles = (List<?>) filesValue;
        // Refusing an empty array means a parsed manifest always has at least one entry.
        if (rawFiles.isEmpty()) {
            throw new MobileDebugError("bad_files", "Manifest files is empty");
        }
        List<Entry> entries = new ArrayList<>(rawFiles.size());
        Set<String> seenPaths = new HashSet<>();
        long total = 0L;
        for (Object rawEntry : rawFiles) {
            if (!(rawEntry instanceof Map)) {
                throw new MobileDebugError("bad_files", "Manifest file entry must be an object");
            }
            @SuppressWarnings("unchecked") Map<String, Object> file = (Map<String, Object>) rawEntry;
            String path = stringField(file, "path");
            MobileDebugPaths.validateRelativePath(path);
            // Set.add returns false on a repeat, so the second entry with the exact same path
            // string fails; the comparison is case-sensitive.
            if (!seenPaths.add(path)) {
                throw new MobileDebugError("duplicate_path", "Duplicate manifest path '" + path + "'");
            }
            // A missing or unparseable size falls back to -1 and is caught by the size < 0 check;
            // a Double such as 10.7 is truncated to 10.
            long size = longField(file, "size", -1L);
            if (size < 0 || size > MAX_FILE_SIZE) {
                throw new MobileDebugError("bad_size", "Invalid size for '" + path + "'");
            }
            // The digest is lowercased before the hex check, so an uppercase digest is accepted
            // and stored in lowercase.
            String sha = stringField(file, "sha256").toLowerCase();
            if (!isSha256Hex(sha)) {
                throw new MobileDebugError("bad_sha256", "Invalid sha256 for '" + path + "'");
            }
            // The total is checked after each file, so the loop stops at the first entry that
            // pushes the sum past 8 GiB.
            total += size;
            if (total > MAX_TOTAL_SIZE) {
                throw new MobileDebugError("too_large", "Manifest exceeds the supported total size");
            }
            entries.add(new Entry(path, size, sha));
        }
        // total_bytes is optional. When it is present but not numeric, longField yields -1, which
        // can never equal the non-negative sum, so it fails as a mismatch.
        if (root.get("total_bytes") != null) {
            long declaredTotal = longField(root, "total_bytes", -1L);
            if (declaredTotal != total) {
                throw new MobileDebugError("total_bytes_mismatch",
                        "total_bytes=" + declaredTotal + " but files sum to " + total);
            }
        }
        return new MobileDebugManifest(protocol, contentId, projectId, apiVersion, profile, entries, summarizePreparation(root));
    }

    /** Reads the api_version field as a trimmed, non-empty string. */
    private static String apiVersionField(Map<String, Object> root) throws MobileDebugError {
        Object value = root.get("api_version");
        if (!(value instanceof String)) {
            throw new MobileDebugError("bad_api_version", "Manifest api_version must be a string");
        }
        String apiVersion = ((String) value).trim();
        if (apiVersion.length() == 0) {
            throw new MobileDebugError("bad_api_version", "Manifest api_version is empty");
        }
        return apiVersion;
    }

    /**
     * Joins the recipe, dependencies, producer and capabilities keys, in that fixed order and
     * separated by spaces, as key=value pairs. Absent keys are skipped, so with no such keys the
     * result is empty.
     */
    private static String summarizePreparation(Map<String, Object> root) {
        StringBuilder summary = new StringBuilder();
        appendSummary(summary, root, "recipe");
        appendSummary(summary, root, "dependencies");
        appendSummary(summary, root, "producer");
        appendSummary(summary, root, "capabilities");
        return summary.toString();
    }

    private static void appendSummary(StringBuilder summary, Map<String, Object> root, String key) {
        // containsKey is used rather than a null check, so a key that is present with a JSON null
        // is still listed, as key=null.
        if (!root.containsKey(key)) {
            return;
        }
        if (summary.length() > 0) {
            summary.append(' ');
        }
        summary.append(key).append('=');
        Object value = root.get(key);
        summary.append(value == null ? "null" : value.toString());
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f; uppercase letters fail, which is why parse
     * lowercases the digest first.
     */
    public static boolean isSha256Hex(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            boolean ok = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f');
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing key and a non-string value both fail with bad_field naming the key; an empty
     * string passes and is left to callers to reject.
     */
    static String stringField(Map<String, Object> root, String key) throws MobileDebugError {
        Object value = root.get(key);
        if (!(value instanceof String)) {
            throw new MobileDebugError("bad_field", "Field '" + key + "' must be a string");
        }
        return (String) value;
    }

    /**
     * Never throws. A Long is returned as is, a Double is truncated toward zero, and a String is
     * trimmed and parsed, so " 42 " gives 42. Anything else, including a missing key or an
     * unparseable string, returns fallback.
     */
    static long longField(Map<String, Object> root, String key, long fallback) {
        Object value = root.get(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
