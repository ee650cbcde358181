// Stand-in for Google sign-in (Play services auth). No Google service is reached: the account
// picker that getSignInIntent opens is played by a test or example, which answers it with the
// result intent of signInResult (the chosen account, or a status code such as 12501 for a cancel).
// A chosen account's id token is "google.<server client id>.<email>".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String SIGN_IN_CANCELLED = "12501";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final String EXTRA_ID_TOKEN = "idToken";
    private static final String EXTRA_STATUS = "status";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The picker's result for the account chosen on the picker opened with signInIntent. */
    public static Intent signInResult(Intent signInIntent, String email) {
        String clientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        return new Intent()
                .putExtra(EXTRA_EMAIL, signInIntent.getBooleanExtra(EXTRA_EMAIL, false) ? email : null)
                .putExtra(EXTRA_ID_TOKEN, clientId == null ? null : "google." + clientId + "." + email);
    }

    /** The picker's result when it ends without an account, with a status code. */
    public static Intent signInResult(String statusCode) {
        return new Intent().putExtra(EXTRA_STATUS, statusCode);
    }

    /** A missing result (the picker was left) counts as a cancel. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String status = data == null ? SIGN_IN_CANCELLED : data.getStringExtra(EXTRA_STATUS);
        if (status != null) {
            return new Task<>(null, new Exception(status + ": sign in did not complete"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)), null);
    }
}
