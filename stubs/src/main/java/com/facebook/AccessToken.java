// Stand-in for the Facebook SDK: a player's access token, valid for 60 days. The current token is
// kept in memory; a refresh issues a new token for the same user, with no network.
package com.facebook;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    /** A new token for the user, issued now. */
    public static AccessToken issue(String userId) {
        return new AccessToken(UUID.randomUUID().toString(), userId,
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static boolean isCurrentAccessTokenActive() {
        AccessToken current = currentAccessToken;
        return current != null && !current.isExpired();
    }

    /**
     * Answers at once on the calling thread with no network, while the SDK asks Facebook and
     * answers later.
     */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        AccessToken current = currentAccessToken;
        if (current == null || current.isExpired()) {
            callback.OnTokenRefreshFailed(new FacebookException("No active access token to refresh"));
            return;
        }
        currentAccessToken = issue(current.userId);
        callback.OnTokenRefreshed(currentAccessToken);
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
