/*
 * Lazily creates one shared instance of this Facebook login core. On init it starts the Facebook
 * SDK from the app's configuration if the SDK is not yet initialized. It then sends an
 * asynchronous "/me" Graph request when a current access token exists. Initialization errors are
 * caught and logged, so the token request runs either way.
 */
package com.xd.third.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.FacebookConfig;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

class XDThirdLoginCore extends AbsThirdLoginLib {
    /**
     * Volatile so that a thread which reads a non-null value in getInstance also sees a fully
     * constructed object.
     */
    private static volatile XDThirdLoginCore instance = null;

    /**
     * Double-checked locking: the outer null check avoids taking the lock once the instance
     * exists, and the inner check stops two threads that both saw null from each creating one.
     */
    public static XDThirdLoginCore getInstance() {
        if (instance == null) {
            synchronized (XDThirdLoginCore.class) {
                if (instance == null) {
                    instance = new XDThirdLoginCore();
                }
            }
        }
        return instance;
    }


    @Override
    public void init(Context context) {
        try {
            if (!FacebookSdk.isInitialized()) {
                XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
                // Initialization is skipped when the config, its Facebook section or the app id is
                // missing or empty, and the SDK then stays uninitialized.
                if (xdConfig != null && xdConfig.facebookConfig != null && !TextUtils.isEmpty(xdConfig.facebookConfig.appId)) {
                    FacebookSdk.setApplicationId(xdConfig.facebookConfig.appId);
                    // Passes the application context, whatever kind of Context the caller
                    // supplied.
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
            }
        } catch (Throwable e) {
            TDSLogger.e("init FacebookSdk error: " + e.getMessage());
        }

        // Runs even when SDK initialization failed or was skipped; anything this call throws is
        // caught and logged inside it.
        requestFBMeRequestForCheckAccessTokenActive();
    }

    /**
     * Sends a "/me" request with the current Facebook access token, if there is one.
     */
    private void requestFBMeRequestForCheckAccessTokenActive() {
        try {
            if (AccessToken.getCurrentAccessToken() != null) {
                Bundle parameters = new Bundle();
                // Asks for only the name field. The response is logged only when debug logging is
                // enabled, and nothing else reads it.
                parameters.putString("fields", "name");
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                if (EnvHelper.isLogDebuggable()) {
                                    TDSLogger.d("requestFBMeRequestForCheckAccessTokenActive onCompleted: " + response.toString());
                                }
                            }
                        }).executeAsync();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            TDSLogger.w("requestFBMeRequestForCheckAccessTokenActive catch an error: " + e.getMessage());
        }
    }
}
