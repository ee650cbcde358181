// Stand-in for the TapTap login SDK. It keeps the signed-in token and profile; its login screen is
// played by a test or the start example, which answers an open login with answerLogin,
// cancelLogin or failLogin, as the player would.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;

public class TapLoginHelper {
    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static LoginSdkConfig config;
    private static TapLoginResultCallback callback;
    private static String[] openLoginScopes;
    private static AccessToken currentAccessToken;
    private static Profile currentProfile;

    public static synchronized void init(Context context, String clientId, LoginSdkConfig config) {
        TapLoginHelper.clientId = clientId;
        TapLoginHelper.config = config;
    }

    public static synchronized String getClientId() {
        return clientId;
    }

    public static synchronized LoginSdkConfig getConfig() {
        return config;
    }

    public static synchronized void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    /** Opens the login screen for the scopes; before init it fails at once. */
    public static void startTapLogin(Activity activity, String... scopes) {
        TapLoginResultCallback loginCallback;
        synchronized (TapLoginHelper.class) {
            if (clientId != null) {
                openLoginScopes = scopes;
                return;
            }
            loginCallback = callback;
        }
        loginCallback.onLoginError(new AccountGlobalError("login sdk is not initialized"));
    }

    /** The scopes the open login screen asks for, or null when none is open. */
    public static synchronized String[] getOpenLoginScopes() {
        return openLoginScopes;
    }

    /** The player signs in on the open login screen. */
    public static void answerLogin(AccessToken token, Profile profile) {
        TapLoginResultCallback loginCallback = closeLogin();
        synchronized (TapLoginHelper.class) {
            currentAccessToken = token;
            currentProfile = profile;
        }
        loginCallback.onLoginSuccess(token);
    }

    /** The player closes the open login screen. */
    public static void cancelLogin() {
        closeLogin().onLoginCancel();
    }

    /** The open login screen fails with the message. */
    public static void failLogin(String message) {
        closeLogin().onLoginError(new AccountGlobalError(message));
    }

    private static synchronized TapLoginResultCallback closeLogin() {
        if (openLoginScopes == null) {
            throw new IllegalStateException("no login screen is open");
        }
        openLoginScopes = null;
        return callback;
    }

    public static synchronized void logout() {
        currentAccessToken = null;
        currentProfile = null;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }
}
