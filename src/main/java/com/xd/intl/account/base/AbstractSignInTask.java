package com.xd.intl.account.base;

import android.app.Fragment;

import com.xd.intl.account.callback.AuthorizationCallback;

/**
 * Base of the provider sign-in tasks: holds the hosting fragment and the callback, and reports the
 * start of each login before the provider runs.
 */
public abstract class AbstractSignInTask implements ISignInTask {

    protected Fragment mFragment;
    protected AuthorizationCallback mCallback;

    public AbstractSignInTask(Fragment fragment, AuthorizationCallback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    @Override
    public void login() {
        // After release the callback is null and login reports no start.
        if (mCallback != null) {
            mCallback.signInStart();
        }
    }

    @Override
    public void release() {
        // Dropping both references stops a released task from reporting to the fragment or its
        // callback.
        mFragment = null;
        mCallback = null;
    }
}
