/*
 * Starts a sign-in of a given LoginEntryType inside a headless SignInFragment hosted by the
 * activity. signIn reuses the fragment registered under SignInFragment.TAG or creates one, asks
 * SignInFactory for the matching ISignInTask, hands that task to the fragment, adds the fragment
 * if it is new, and then calls start. If the factory has no task for the type, the stub's
 * signInFailed is called and nothing is added or started.
 */
package com.xd.intl.account.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;

import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.ui.SignInFragment;

public class AuthorizationTask {

    private Activity activity;

    public AuthorizationTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the fragment's host activity, so the fragment must already be attached for getActivity
     * to return it.
     */
    public AuthorizationTask(Fragment fragment) {
        this(fragment.getActivity());
    }

    public void signIn(LoginEntryType type, AuthorizationSaveThirdTokenStub stub) {
        SignInFragment signInFragment = (SignInFragment) activity.getFragmentManager().
                findFragmentByTag(SignInFragment.TAG);
        // Reusing the tagged fragment keeps repeated sign-ins on one fragment instead of stacking
        // another instance per attempt.
        boolean added = signInFragment != null;
        if (!added) {
            signInFragment = SignInFragment.newInstance();
        }
        ISignInTask signInTask;
        try {
            signInTask = SignInFactory.create(signInFragment, type, stub);
        } catch (IllegalArgumentException e) {
            // No task for this type (e.g. the third-party login module is absent): the sign-in fails.
            stub.signInFailed(type, "sign-in not available: " + type.getName());
            return;
        }
        // The task is set before the fragment is added or started, so start runs with the task for
        // this type.
        signInFragment.updateSignInTask(signInTask);
        if (!added) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                    .add(signInFragment, SignInFragment.TAG);
            // commitNowAllowingStateLoss exists from API 24 and attaches the fragment
            // synchronously before start; older versions fall back to an asynchronous commit. Both
            // variants let the commit proceed after the activity's state is saved instead of
            // throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transaction.commitNowAllowingStateLoss();
            } else {
                transaction.commitAllowingStateLoss();
            }
        }
        signInFragment.start();
    }

}
