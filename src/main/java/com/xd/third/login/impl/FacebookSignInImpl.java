/*
 * Runs Facebook login through the Facebook SDK's LoginManager, and results come back through a
 * CallbackManager. The constructor registers a callback that turns success, cancel and error into
 * calls on the sign-in callback. login ends any current session and starts login with the
 * configured permissions. The host must forward onActivityResult so the CallbackManager can
 * dispatch the result, and release unregisters the callback.
 */
package com.xd.third.login.impl;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.FacebookConfig;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.ArrayList;
import java.util.List;

public class FacebookSignInImpl extends AbstractSignInTask {

    /**
     * Receives activity results forwarded from onActivityResult and passes them to the registered
     * FacebookCallback; it is null after release.
     */
    private CallbackManager mCallbackManager;

    public FacebookSignInImpl(Fragment mFrag, AuthorizationSaveThirdTokenStub cb) {
        super(mFrag, cb);
        mCallbackManager = CallbackManager.Factory.create();
        // Registered on the LoginManager singleton, so the callback stays active until release
        // unregisters it.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        TDSLogger.i("[AuthorizationLogger] Facebook SignIn Success");
                        // The success token carries the login type, the access token string and
                        // the Facebook user id.
                        mCallback.signInSuccess(LoginEntryType.FACEBOOK, new SignInToken(
                                LoginEntryType.FACEBOOK.getType(),
                                loginResult.getAccessToken().getToken(),
                                loginResult.getAccessToken().getUserId()));
                    }

                    @Override
                    public void onCancel() {
                        TDSLogger.i("[AuthorizationLogger] Facebook SignIn onCancel");
                        mCallback.signInCancel(LoginEntryType.FACEBOOK);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        TDSLogger.i("[AuthorizationLogger] Facebook SignIn onFailed" + exception.getMessage());
                        // The SDK exception's message becomes the failure reason.
                        mCallback.signInFailed(LoginEntryType.FACEBOOK, exception.getMessage());
                    }
                });
    }

    @Override
    public void login() {
        super.login();

        TDSLogger.i("[AuthorizationLogger] Facebook SignIn");
        // Ends any current Facebook session before each attempt.
        LoginManager.getInstance().logOut();
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        List<String> permissionList = null;
        if (xdConfig != null && xdConfig.facebookConfig != null) {
            permissionList = xdConfig.facebookConfig.permissionList;
        }

        // A null or empty configured list falls back to the single permission "public_profile".
        if (permissionList == null || permissionList.size() == 0) {
            permissionList = new ArrayList<>(1);
            permissionList.add("public_profile");
        }

        // Login is started from the fragment, and the result arrives via onActivityResult.
        LoginManager.getInstance().logIn(mFragment, permissionList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TDSLogger.i("[AuthorizationLogger] Facebook SignIn result");
        // The null check covers calls after release, whose results are then ignored.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void release() {
        super.release();
        if (mCallbackManager != null) {
            // Unregisters and clears the field, so a second release call does nothing further.
            LoginManager.getInstance().unregisterCallback(mCallbackManager);
            mCallbackManager = null;
        }
    }
}
