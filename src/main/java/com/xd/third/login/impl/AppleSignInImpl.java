/*
 * Starts Apple sign-in by opening a separate auth screen and receives its outcome through the
 * in-process broadcast channel "apple", not through onActivityResult. login reads the host and the
 * service id from configuration and registers a receiver that delivers one result. It then starts
 * the screen. The receiver maps the result code to success, cancel or failure on the sign-in
 * callback.
 */
package com.xd.third.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationCallback;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.third.login.ui.AppleAuthActivity;

import java.util.Map;

public class AppleSignInImpl extends AbstractSignInTask {

    public AppleSignInImpl(Fragment mFrag, AuthorizationCallback cb) {
        super(mFrag, cb);
    }

    @Override
    public void login() {
        super.login();

        TDSLogger.i("[AuthorizationLogger] Apple SignIn");
        // Without an attached activity the method returns silently, and no callback method is
        // called.
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }

        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        // The host stays empty when there is no config. The CN region picks the CN hosts and any
        // other region picks the global ones, each split by EnvHelper.isReleaseEnv.
        String host = "";
        if (xdConfig != null) {
            if (xdConfig.getRegionType() == RegionType.CN) {
                host = EnvHelper.isReleaseEnv() ? "https://signin-cn.example" : "https://test-signin-cn.example";
            } else {
                host = EnvHelper.isReleaseEnv() ? "https://signin-global.example" : "https://test-signin-global.example";
            }
        }

        String serviceId;
        // Falls back to an empty service id when the config or its Apple section is missing, and
        // the screen is still started with it.
        if (xdConfig == null || xdConfig.appleConfig == null) {
            serviceId = "";
        } else {
            serviceId = xdConfig.appleConfig.serviceId;
        }

        final SimpleLocalBroadcastManager simpleLocalBroadcastManager = SimpleLocalBroadcastManager.getBroadCastManager("apple");
        // Removes any receiver left on this channel by an earlier attempt before adding the new
        // one.
        simpleLocalBroadcastManager.unRegisterReceiver();
        simpleLocalBroadcastManager.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> data) {
                if (resultCode == AppleAuthActivity.APPLE_AUTH_SUCCESS) {
                    // The values are cast to String, and a missing key gives null in the token.
                    final String authCode = (String) data.get(AppleAuthActivity.APPLE_AUTH_CODE);
                    final String token = (String) data.get(AppleAuthActivity.APPLE_AUTH_TOKEN);

                    // The token holds the login type, the identity token, an empty third field and
                    // the authorization code.
                    mCallback.signInSuccess(LoginEntryType.APPLE, new SignInToken(
                            LoginEntryType.APPLE.getType(),
                            token,
                            "",
                            authCode));
                } else if (resultCode == AppleAuthActivity.APPLE_AUTH_CANCEL) {
                    mCallback.signInCancel(LoginEntryType.APPLE);
                } else {
                    // Any code other than success or cancel is reported as a failure with the
                    // message "invalid result".
                    mCallback.signInFailed(LoginEntryType.APPLE, "invalid result");
                }
                // Unregistering after the first result means each login call delivers at most one
                // outcome.
                simpleLocalBroadcastManager.unRegisterReceiver();
            }
        });

        final Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, AppleAuthActivity.class);
        intent.putExtra(AppleAuthActivity.EXTRA_PARAM_HOST, host);
        intent.putExtra(AppleAuthActivity.EXTRA_PARAM_SERVICE_ID, serviceId);
        // Started without a request code, because the result comes back through the broadcast
        // channel; that is why onActivityResult does nothing.
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
