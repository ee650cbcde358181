package com.github.welnerix.mobiledebug;

/** Policy checks for pairing links and session reuse. */
public final class MobileDebugPairingPolicy {
    private MobileDebugPairingPolicy() {
    }

    /** The generic scheme is always accepted; channel schemes only on the matching application id. */
    public static boolean acceptsPairingScheme(String scheme, String channel) {
        // The generic scheme is accepted regardless of channel, including a null channel.
        if ("sce-mobile-debug".equals(scheme)) {
            return true;
        }
        if ("sce-mobile-debug-alpha".equals(scheme)) {
            return MobileDebugUpdatePolicy.applicationId("alpha").equals(channel);
        }
        if ("sce-mobile-debug-master".equals(scheme)) {
            return MobileDebugUpdatePolicy.applicationId("master").equals(channel);
        }
        return false;
    }

    /** A Session may be reused only for the same credentials and only before its expiry. */
    public static boolean canReuse(String sessionPairingKey, String sessionPairingToken,
                                   String pairingKey, String pairingToken,
                                   String bearerToken, String expiresUtc, long nowEpochMillis) {
        if (sessionPairingKey == null || sessionPairingToken == null || sessionPairingToken.length() == 0
                || !sessionPairingKey.equals(pairingKey)
                || !sessionPairingToken.equals(pairingToken)
                || bearerToken == null || bearerToken.length() == 0) {
            return false;
        }
        try {
            // An expiry that cannot be parsed counts as expired; an expiry equal to now is also
            // treated as expired.
            return MobileDebugTime.parseUtc(expiresUtc).toEpochMilli() > nowEpochMillis;
        } catch (MobileDebugError ignored) {
            return false;
        }
    }
}
