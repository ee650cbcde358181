/*
 * Signs in through the TapTap SDK. `login` registers a result callback with `TapLoginHelper`,
 * takes the scopes from the configured permission list, then starts the TapTap login from the
 * fragment's activity. Success, cancel and error are turned into `signInSuccess`, `signInCancel`
 * and `signInFailed` on `mCallback`. Each tracker call is wrapped, so a tracker failure cannot
 * stop the result from reaching the callback.
 */
package com.xd.intl.account.impl;

import android.app.Fragment;
import android.content.Intent;

import com.tapsdk.bootstrap.tracker.LoginTrackerHelper;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;
import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationCallback;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.List;

public class TapTapSignInImpl extends AbstractSignInTask {

    public TapTapSignInImpl(Fragment fragment, AuthorizationCallback callback) {
        super(fragment, callback);
    }

    @Override
    public void login() {
        // The base class's login step runs before the TapTap flow starts.
        super.login();

        // Without an attached fragment and activity, nothing starts and no callback is ever made.
        if (mFragment != null && mFragment.getActivity() != null) {
            // Registered before `startTapLogin`, so the handler is in place before any result
            // comes back.
            TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
                @Override
                public void onLoginSuccess(AccessToken token) {
                    TDSLogger.i("TDSUser login success");
                    try {
                        LoginTrackerHelper.authorizationSuccess();
                    } catch (Throwable throwable) {
                        TDSLogger.e(throwable.getMessage());
                    }

                    // The null check lets a result that arrives after `release` be dropped.
                    if (mCallback != null) {
                        // The access token's `kid` and `mac_key` become the `SignInToken` fields.
                        mCallback.signInSuccess(LoginEntryType.TAP_TAP, new SignInToken(LoginEntryType.TAP_TAP.getType(), token.kid, token.mac_key));
                    }
                }

                @Override
                public void onLoginCancel() {
                    TDSLogger.w("login taptap cancelled");
                    try {
                        LoginTrackerHelper.authorizationCancel();
                    } catch (Throwable throwable) {
                        TDSLogger.e(throwable.getMessage());
                    }

                    if (mCallback != null) {
                        mCallback.signInCancel(LoginEntryType.TAP_TAP);
                    }
                }

                @Override
                public void onLoginError(AccountGlobalError error) {
                    TDSLogger.e("login taptap failed by reason: " + error.getMessage());
                    try {
                        LoginTrackerHelper.authorizationFail(error.getMessage());
                    } catch (Throwable throwable) {
                        TDSLogger.e(throwable.getMessage());
                    }

                    if (mCallback != null) {
                        mCallback.signInFailed(LoginEntryType.TAP_TAP, error.getMessage());
                    }
                }
            });
            List<String> permissionList = null;
            XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
            // A missing config or a missing TapTap section leaves the list null.
            if (xdConfig != null && xdConfig.tapSdkConfig != null) {
                permissionList = xdConfig.tapSdkConfig.permissionList;
            }

            String[] scopes = null;
            // A non-empty list is copied into an array of the same size, so a two-entry list gives
            // two scopes. A null or empty list falls back to the single scope "public_profile".
            if (permissionList != null && permissionList.size() > 0) {
                scopes = new String[permissionList.size()];
                scopes = permissionList.toArray(scopes);
            } else {
                scopes = new String[]{"public_profile"};
            }
            TapLoginHelper.startTapLogin(mFragment.getActivity(), scopes);

            try {
                // The start event is recorded after the login flow has been started.
                LoginTrackerHelper.authorizationStart();
            } catch (Throwable throwable) {
                TDSLogger.e(throwable.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void release() {
        super.release();
    }
}
