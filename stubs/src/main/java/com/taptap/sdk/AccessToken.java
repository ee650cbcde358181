// Stand-in for the TapTap login SDK: the token of a signed-in player.
package com.taptap.sdk;

public class AccessToken {
    public String kid;
    public String access_token;
    public String mac_key;

    public AccessToken(String access_token, String mac_key) {
        this.access_token = access_token;
        this.mac_key = mac_key;
    }

    public static AccessToken getCurrentAccessToken() {
        return TapLoginHelper.getCurrentAccessToken();
    }
}
