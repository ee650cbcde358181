/*
 * Validates content ids and manifest-relative paths, maps such paths onto files beneath a base
 * directory, and percent-encodes them for URLs. validateRelativePath holds the shared path rules.
 * resolveUnder and encodeRelativePath both call it first, so neither proceeds on a path it would
 * reject, and resolveUnder adds a canonical-path containment check on top.
 */
package com.github.welnerix.mobiledebug;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** Shared path and identifier validation for Host and downloaded content. */
public final class MobileDebugPaths {
    private MobileDebugPaths() {
    }

    /**
     * True only for exactly 64 characters from 0-9 and a-f; null, any other length and uppercase
     * hex all return false.
     */
    public static boolean isSafeContentId(String value) {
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

    /** Validate a manifest relative path. */
    public static void validateRelativePath(String relativePath) throws MobileDebugError {
        // Rejecting null and empty first keeps the charAt calls below in range; paths are capped
        // at 1024 characters.
        if (relativePath == null || relativePath.length() == 0 || relativePath.length() > 1024) {
            throw new MobileDebugError("bad_path", "Manifest path is empty or too long");
        }
        if (relativePath.charAt(0) == '/' || relativePath.charAt(relativePath.length() - 1) == '/') {
            throw new MobileDebugError("bad_path", "Manifest path must not start or end with '/': " + relativePath);
        }
        // A colon rules out drive letters such as C:, and a backslash rules out Windows
        // separators, so only '/' delimits segments.
        if (relativePath.indexOf('\\') >= 0 || relativePath.indexOf(':') >= 0) {
            throw new MobileDebugError("bad_path", "Manifest path contains an absolute or Windows separator: " + relativePath);
        }
        // Split keeping empty segments so trailing/duplicate slashes are rejected explicitly.
        String[] segments = relativePath.split("/", -1);
        for (String segment : segments) {
            if (segment.length() == 0) {
                throw new MobileDebugError("bad_path", "Manifest path has an empty segment: " + relativePath);
            }
            // Only whole '.' and '..' segments are refused; names such as '..a' or 'a.b' pass,
            // while 'dir/../x' fails here.
            if (segment.equals(".") || segment.equals("..")) {
                throw new MobileDebugError("bad_path", "Manifest path has a relative segment: " + relativePath);
            }
            for (int i = 0; i < segment.length(); ++i) {
                char ch = segment.charAt(i);
                // Rejects C0 control characters and DEL in any segment; all other characters,
                // including non-ASCII ones, pass.
                if (ch < 0x20 || ch == 0x7f) {
                    throw new MobileDebugError("bad_path", "Manifest path has a control character");
                }
            }
        }
    }

    /**
     * Resolve a manifest relative path under base and prove the result stays inside base.
     * Defence in depth on top of validateRelativePath: resolves symlinks via the canonical path.
     */
    public static File resolveUnder(File base, String relativePath) throws MobileDebugError {
        validateRelativePath(relativePath);
        try {
            // Canonical paths resolve symlinks and relative parts, so the comparison below sees
            // where the file really lies.
            String baseCanonical = base.getCanonicalPath();
            File resolved = new File(base, relativePath.replace('/', File.separatorChar));
            String resolvedCanonical = resolved.getCanonicalPath();
            // The separator is appended so that a sibling such as /data/run2 is not taken as
            // inside /data/run just because the strings share a prefix; a root base already ends
            // with the separator.
            String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
            if (!resolvedCanonical.startsWith(prefix)) {
                throw new MobileDebugError("path_escape", "Resolved path escapes the content directory: " + relativePath);
            }
            // The File built from base is returned, not its canonical form, once that canonical
            // form has passed the check.
            return resolved;
        } catch (IOException ex) {
            throw new MobileDebugError("path_io", "Cannot resolve path '" + relativePath + "': " + ex.getMessage());
        }
    }

    /** Percent-encode one URL path segment as UTF-8, keeping only unreserved characters. */
    public static String encodeSegment(String segment) {
        StringBuilder encoded = new StringBuilder(segment.length() + 8);
        byte[] bytes;
        try {
            bytes = segment.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = segment.getBytes();
        }
        int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            // Masking with 0xff maps signed bytes onto 0-255, so multi-byte UTF-8 sequences encode
            // byte by byte: é becomes %C3%A9, and a space becomes %20.
            int value = bytes[i] & 0xff;
            // Only letters, digits and - . _ ~ are kept as they are. '/' is encoded as %2F, which
            // is why encodeRelativePath encodes each segment separately.
            boolean unreserved = (value >= 'A' && value <= 'Z')
                    || (value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9')
                    || value == '-' || value == '.' || value == '_' || value == '~';
            if (unreserved) {
                encoded.append((char) value);
            } else {
                encoded.append('%')
                        .append(Character.toUpperCase(Character.forDigit((value >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(value & 0xf, 16)));
            }
        }
        return encoded.toString();
    }

    /** Encode a validated relative path while preserving its slash segment boundaries. */
    public static String encodeRelativePath(String relativePath) throws MobileDebugError {
        // Validation guarantees non-empty segments, so the output keeps one literal '/' between
        // encoded segments: 'docs/my file.txt' becomes 'docs/my%20file.txt'.
        validateRelativePath(relativePath);
        String[] segments = relativePath.split("/", -1);
        StringBuilder encoded = new StringBuilder(relativePath.length() + 16);
        for (int i = 0; i < segments.length; ++i) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(encodeSegment(segments[i]));
        }
        return encoded.toString();
    }

    private static boolean isAsciiLetterOrDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
}
