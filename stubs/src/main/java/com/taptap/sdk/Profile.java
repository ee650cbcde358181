// Stand-in for the TapTap login SDK: the signed-in player's profile.
package com.taptap.sdk;

import com.taptap.sdk.net.Api;

public class Profile {
    private final String unionid;
    private final String name;

    public Profile(String unionid, String name) {
        this.unionid = unionid;
        this.name = name;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getName() {
        return name;
    }

    /** Answers with the stored profile while a token is kept; fails when no one is signed in. */
    public static void fetchProfileForCurrentAccessToken(Api.ApiCallback<Profile> callback) {
        Profile profile = TapLoginHelper.getCurrentProfile();
        if (TapLoginHelper.getCurrentAccessToken() == null || profile == null) {
            callback.onError(new AccountGlobalError("no access token"));
        } else {
            callback.onSuccess(profile);
        }
    }
}
