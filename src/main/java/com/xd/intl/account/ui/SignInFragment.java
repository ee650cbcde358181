package com.xd.intl.account.ui;

import android.app.Fragment;
import android.content.Intent;

import com.xd.intl.account.base.ISignInTask;

/**
 * Headless fragment that runs a sign-in task and hands it the activity results of the provider
 * screens it starts.
 */
public class SignInFragment extends Fragment {
    public static final String TAG = SignInFragment.class.getSimpleName();

    private ISignInTask mSignInTask;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    /**
     * The replaced task is released, so it stops listening to its provider.
     */
    public void updateSignInTask(ISignInTask signInTask) {
        // Passing the same task again does not release it, which would leave it without fragment
        // and callback.
        if (mSignInTask != null && mSignInTask != signInTask) {
            mSignInTask.release();
        }
        mSignInTask = signInTask;
    }

    public void start() {
        // With no task set, start does nothing.
        if (mSignInTask != null) {
            mSignInTask.login();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The provider screens are started from this fragment, so their results arrive here and go
        // to the task.
        super.onActivityResult(requestCode, resultCode, data);
        if (mSignInTask != null) {
            mSignInTask.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released and cleared, so no result reaches the task after destroy.
        if (mSignInTask != null) {
            mSignInTask.release();
            mSignInTask = null;
        }
    }
}
