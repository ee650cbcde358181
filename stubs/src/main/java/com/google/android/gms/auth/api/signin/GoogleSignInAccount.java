// Stand-in for Google sign-in (Play services auth): the account a player chose.
package com.google.android.gms.auth.api.signin;

/**
 * Only the id token; Google's account also carries email and name.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
