// Stand-in for Google sign-in (Play services auth). No Google service is reached: the account
// picker that getSignInIntent opens is played by a test or example, which answers it with the
// result intent of signInResult (the chosen account), or with none when the player leaves it (a
// cancel, status 12501). A chosen account's id token is "google.<server client id>.<email>".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final String EXTRA_ID_TOKEN = "idToken";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The picker's result for the account chosen on the picker opened with signInIntent. */
    public static Intent signInResult(Intent signInIntent, String email) {
        String clientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        return new Intent().putExtra(EXTRA_ID_TOKEN, clientId == null ? null : "google." + clientId + "." + email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new Exception("12501: the player left the account picker"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), null);
    }
}
