// Stand-in for the Facebook SDK: a Graph API request. Nothing is sent: "/me" answers the token's
// user id, and an expired token gets the Graph error for it.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        String body;
        if (accessToken == null || accessToken.isExpired()) {
            body = "{\"error\":{\"message\":\"Error validating access token\",\"code\":190}}";
        } else if ("/me".equals(graphPath)) {
            body = "{\"id\":\"" + accessToken.getUserId() + "\"}";
        } else {
            body = "{\"error\":{\"message\":\"Unknown path " + graphPath + "\",\"code\":2500}}";
        }
        // Called at once on this thread; the SDK answers asynchronously.
        if (callback != null) {
            callback.onCompleted(new GraphResponse(body));
        }
    }
}
