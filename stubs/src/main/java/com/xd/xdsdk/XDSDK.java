// Stand-in for the maker's older XD SDK (a sign-in service, not served): called members only. Its
// login is not rebuilt; a test or the start example signs a user in by setting the access token,
// and null signs them out.
package com.xd.xdsdk;

public final class XDSDK {
    private static volatile String accessToken;

    private XDSDK() {
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    public static String getAccessToken() {
        return accessToken;
    }
}
