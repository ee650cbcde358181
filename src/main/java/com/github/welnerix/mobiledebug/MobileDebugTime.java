package com.github.welnerix.mobiledebug;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/** Small RFC 3339 parser for descriptor expiry decisions. */
public final class MobileDebugTime {
    private MobileDebugTime() {
    }

    /** Parse an RFC 3339 UTC or numeric-offset timestamp. */
    public static Instant parseUtc(String value) throws MobileDebugError {
        if (value == null || value.trim().length() == 0)
            throw new MobileDebugError("join_expires_missing", "expires_utc is required");
        String text = value.trim();
        try {
            // Accepts a trailing Z or numeric offsets such as +08:00; Instant.parse is the
            // fallback for any other ISO instant form.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException offset) {
            try {
                return Instant.parse(text);
            } catch (DateTimeParseException ignored) {
                throw new MobileDebugError("join_expires_invalid",
                        "Cannot parse expires_utc '" + text + "'");
            }
        }
    }

    /** Reject a descriptor whose expiry is at or before the given time. */
    public static void requireNotExpired(String expiresUtc, long nowMilliseconds)
            throws MobileDebugError {
        Instant expires = parseUtc(expiresUtc);
        // Equality counts as expired, so an expiry equal to now is rejected.
        if (expires.toEpochMilli() <= nowMilliseconds)
            throw new MobileDebugError("join_expired", "Join descriptor expired at "
                    + expiresUtc);
    }
}
