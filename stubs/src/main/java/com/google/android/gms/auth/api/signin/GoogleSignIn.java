// Stand-in for Google sign-in (Play services auth). No Google service is reached: the account
// picker that getSignInIntent opens is played by a test or example, which answers it with the
// result intent of signInResult (the chosen account), or with none when the player leaves it (a
// cancel, status 12501). A chosen account's id token is "google.<server client id>.<email>"; the
// tokens issued are remembered, as Google's servers know the tokens they signed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final String EXTRA_ID_TOKEN = "idToken";
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The picker's result for the account chosen on the picker opened with signInIntent. */
    public static Intent signInResult(Intent signInIntent, String email) {
        String clientId = signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        // A plain string, not the signed JWT Google issues; null without requestIdToken, as with
        // Google.
        String idToken = clientId == null ? null : "google." + clientId + "." + email;
        if (idToken != null) {
            ISSUED.add(idToken);
        }
        return new Intent().putExtra(EXTRA_ID_TOKEN, idToken);
    }

    /** Whether signInResult issued this id token. */
    public static boolean issued(String idToken) {
        return ISSUED.contains(idToken);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new Exception("12501: the player left the account picker"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), null);
    }
}
