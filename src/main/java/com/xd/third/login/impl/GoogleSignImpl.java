/*
 * Runs Google sign-in through the Play Services client and reports an ID token to the sign-in
 * callback. login builds the client once from the configured client id, signs out, and starts the
 * sign-in screen for a result with a fixed request code. The host must pass onActivityResult here,
 * where the returned task is mapped to cancel, failure or success. release drops the client so the
 * next login rebuilds it from the current config.
 */
package com.xd.third.login.impl;

import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.xd.intl.account.base.AbstractSignInTask;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.log.AuthorizationLogger;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.GoogleConfig;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.Objects;

public class GoogleSignImpl extends AbstractSignInTask {
    /**
     * Request code matched in onActivityResult; results carrying any other code are ignored.
     */
    private static final int     SIGN_IN_GOOGLE_CODE = 9001;
    /**
     * A task exception whose message starts with this prefix is reported as a cancel, not a
     * failure.
     */
    private static final String  SIGN_IN_CANCEL      = "12501";
    private GoogleSignInClient   mGoogleSignInClient;

    public GoogleSignImpl(Fragment mFrag, AuthorizationSaveThirdTokenStub cb) {
        super(mFrag, cb);
    }

    @Override
    public void login() {
        super.login();
        AuthorizationLogger.i("[AuthorizationLogger] Google SignIn");
        if (mFragment == null || mFragment.getActivity() == null) {
            return;
        }

        // The client is built lazily and reused until release, so config changes take effect only
        // after release.
        if (mGoogleSignInClient == null) {
            XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
            String googleClientId = "";
            if (xdConfig != null && xdConfig.googleConfig != null) {
                googleClientId = xdConfig.googleConfig.googleClientId;
            }

            // A missing config or an empty client id fails at once without opening the screen. The
            // client stays null, so the next call tries again.
            if (TextUtils.isEmpty(googleClientId)) {
                AuthorizationLogger.i("[AuthorizationLogger] Google SignIn unexpected error");
                mCallback.signInFailed(LoginEntryType.GOOGLE, "no google client id");
                return;
            }

            // Requests the email and an ID token for the client id; the ID token is what success
            // reports.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(googleClientId)
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(mFragment.getActivity(), gso);
        }
        // Signs out of any cached account before each attempt; the returned task is not awaited.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Started from the fragment, so the result reaches the fragment's onActivityResult with
        // this request code.
        mFragment.startActivityForResult(signInIntent, SIGN_IN_GOOGLE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AuthorizationLogger.i("[AuthorizationLogger] Google SignIn Result:" + resultCode + "  " + requestCode);
        switch (requestCode) {
            case SIGN_IN_GOOGLE_CODE:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // The checks run in order (cancelled, then exception, then success), and the first
                // match decides the outcome.
                if (task.isCanceled()) {
                    AuthorizationLogger.i("[AuthorizationLogger] Google SignIn Cancel");
                    mCallback.signInCancel(LoginEntryType.GOOGLE);
                    return;
                }

                if (task.getException() != null) {
                    AuthorizationLogger.i("[AuthorizationLogger] Google SignIn Failed:" + task.getException().getMessage());
                    // For example, a message "12501: ..." calls signInCancel, while any other
                    // message calls signInFailed and prints the stack trace.
                    if (task.getException().getMessage().startsWith(SIGN_IN_CANCEL)) {
                        mCallback.signInCancel(LoginEntryType.GOOGLE);
                    } else {
                        mCallback.signInFailed(LoginEntryType.GOOGLE, task.getException().getMessage());
                        task.getException().printStackTrace();
                    }
                    return;
                }

                // If the task is neither cancelled, failed nor successful, no callback method is
                // called.
                if (task.isSuccessful()) {
                    AuthorizationLogger.i("[AuthorizationLogger] Google SignIn Success");
                    // The token holds the login type, the ID token and an empty third field.
                    // requireNonNull throws if the result is null.
                    mCallback.signInSuccess(LoginEntryType.GOOGLE, new SignInToken(
                            LoginEntryType.GOOGLE.getType(),
                            Objects.requireNonNull(task.getResult()).getIdToken(),
                            ""));
                }
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        AuthorizationLogger.i("[AuthorizationLogger] Google SignIn Release");
        // Forces the next login to rebuild the client from the current config.
        mGoogleSignInClient = null;
    }

}
