/*
 * Starts LINE login in a separate screen and receives the outcome through the in-process broadcast
 * channel "line". login clears any old receiver on that channel and registers one that maps the
 * result code to success, cancel or failure. It then opens the screen. onActivityResult is unused
 * because results never arrive that way.
 */
package com.xd.third.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationCallback;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.log.AuthorizationLogger;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.third.login.ui.LineAuthActivity;

import java.util.Map;

public class LineSignInImpl extends AbstractSignInTask {

    private final static String TAG = "LineSignInImpl";

    public LineSignInImpl(Fragment mFrag, AuthorizationCallback cb) {
        super(mFrag, cb);
    }

    @Override
    public void login() {
        super.login();

        AuthorizationLogger.i("[AuthorizationLogger] Line SignIn");
        // Without an attached activity the method returns, and no callback method is called.
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }

        final SimpleLocalBroadcastManager simpleLocalBroadcastManager = SimpleLocalBroadcastManager.getBroadCastManager("line");
        // Removes a receiver left from an earlier attempt before adding the new one.
        simpleLocalBroadcastManager.unRegisterReceiver();
        simpleLocalBroadcastManager.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> data) {
                if(resultCode == LineAuthActivity.LINE_AUTH_SUCCESS) {
                    Log.d(TAG, "line sign in success");
                    // The token and secret are both read with toString, so a success result must
                    // carry both keys.
                    mCallback.signInSuccess(LoginEntryType.LINE, new SignInToken(
                            LoginEntryType.LINE.getType(), data.get(LineAuthActivity.LINE_AUTH_TOKEN).toString(), data.get(LineAuthActivity.LINE_AUTH_SECRET).toString()));
                }else if (resultCode == LineAuthActivity.LINE_AUTH_CANCEL) {
                    Log.d(TAG, "line sign in cancel");
                    mCallback.signInCancel(LoginEntryType.LINE);
                } else {
                    Log.d(TAG, "line sign in error");
                    mCallback.signInFailed(LoginEntryType.LINE, "");
                }
                // Unregistering after the first result means each login call delivers at most one
                // outcome.
                simpleLocalBroadcastManager.unRegisterReceiver();
            }
        });

        Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, LineAuthActivity.class);

        // Started with no extras and no request code; the screen reports back only through the
        // broadcast channel.
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
