/*
 * Starts Twitter login in a separate screen and receives the outcome through the in-process
 * broadcast channel "twitter". login clears any old receiver on that channel and registers one
 * that reports success with a token and secret. Every other result code is reported as a failure,
 * because there is no separate cancel branch. The screen is then started, and onActivityResult is
 * unused.
 */
package com.xd.third.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationCallback;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.third.login.ui.TwitterAuthActivity;

import java.util.Map;

public class TwitterSignInImpl extends AbstractSignInTask {

    public TwitterSignInImpl(Fragment mFrag, AuthorizationCallback cb) {
        super(mFrag, cb);
    }

    @Override
    public void login() {
        super.login();

        TDSLogger.i("[AuthorizationLogger] Twitter SignIn");
        // Without an attached activity the method returns, and no callback method is called.
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }

        final SimpleLocalBroadcastManager simpleLocalBroadcastManager = SimpleLocalBroadcastManager.getBroadCastManager("twitter");
        // Removes a receiver left from an earlier attempt before adding the new one.
        simpleLocalBroadcastManager.unRegisterReceiver();
        simpleLocalBroadcastManager.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> data) {
                if(resultCode == TwitterAuthActivity.TWITTER_AUTH_SUCCESS) {
                    // Both values are read with toString, so a success result must carry the token
                    // and the secret.
                    mCallback.signInSuccess(LoginEntryType.TWITTER, new SignInToken(
                            LoginEntryType.TWITTER.getType(), data.get(TwitterAuthActivity.TWITTER_AUTH_TOKEN).toString(), data.get(TwitterAuthActivity.TWITTER_AUTH_SECRET).toString()));
                }else{
                    // errMsg stays empty when the data is null or has no "errMsg" key; when
                    // present, the value is cast to String.
                    String errMsg = "";
                    if(data != null && data.containsKey("errMsg")) {
                        errMsg = (String)data.get("errMsg");
                    }
                    mCallback.signInFailed(LoginEntryType.TWITTER, errMsg);
                }
                // Unregistering after the first result means each login call delivers at most one
                // outcome.
                simpleLocalBroadcastManager.unRegisterReceiver();
            }
        });

        Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, TwitterAuthActivity.class);

        // Started without a request code; the result returns only through the broadcast channel.
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
