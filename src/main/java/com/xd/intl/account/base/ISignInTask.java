package com.xd.intl.account.base;

import android.content.Intent;

/**
 * One sign-in with a login provider, run from the headless SignInFragment.
 */
public interface ISignInTask {

    void login();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * SignInFragment calls this when the task is replaced or the fragment is destroyed.
     */
    void release();
}
