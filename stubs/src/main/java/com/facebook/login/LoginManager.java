// Stand-in for the Facebook SDK's login. No Facebook service is reached: the login screen that
// logIn opens is played by a test or example, which answers it with the result intent of
// loginResult (the user id that signs in, or an error) or cancels it (RESULT_CANCELED). A signed-in
// user gets a new access token, which becomes the current one.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_ERROR = "error";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    // The SDK also updates the current Profile on login; this stub sets only the
                    // token.
                    AccessToken.setCurrentAccessToken(AccessToken.issue(data.getStringExtra(EXTRA_USER_ID)));
                    callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                }
            }
        });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregisterCallback(LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The Facebook SDK has not been initialized");
        }
        Intent intent = new Intent("com.facebook.LOGIN")
                .putExtra("applicationId", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** The login screen's result when the user signs in. */
    public static Intent loginResult(String userId) {
        return new Intent().putExtra(EXTRA_USER_ID, userId);
    }

    /** The login screen's result when it fails with the message. */
    public static Intent loginError(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
