// Stand-in for the login backend's web sign-in with Apple, LINE and Twitter and for those providers'
// authorization pages, which can't be had; added to the XDBackend route table. State is real: the
// account signed in at each provider (set by a test, as a browser's session there; none: the
// player declines), the one-time codes the pages hand out, and the tokens with their secrets that
// the callbacks issue. The union sign-in accepts these, an id token that the Google sign-in
// stand-in issued, and the Facebook stand-in's current token. Pages are the plainest HTML: one form.
package com.xd.intl.stub.backend;

import com.xd.intl.stub.backend.XDBackend.Reply;
import com.xd.intl.stub.backend.XDBackend.Request;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ThirdLoginBackend {
    public static final int APPLE = 2;
    public static final int GOOGLE = 3;
    public static final int FACEBOOK = 4;
    public static final int LINE = 6;
    public static final int TWITTER = 7;
    private static final String[] NAMES = {null, null, "apple", "google", "facebook", null, "line", "twitter"};

    /** Provider ("apple", "line", "twitter") -> the account signed in there. */
    public final Map<String, String> providerAccounts = new ConcurrentHashMap<>();
    /** One-time code -> {provider, account}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Issued token -> {provider, secret, account}. */
    public final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public ThirdLoginBackend(XDBackend backend) {
        backend.route("GET /auth/authorize", request -> page("apple", request.query.get("redirect_uri")));
        for (String provider : new String[]{"apple", "line", "twitter"}) {
            String base = "/api/login/v1/" + provider + "/web/";
            if (!provider.equals("apple")) {
                backend.route("GET " + base + "authorize", request -> page(provider, base + "callback"));
            }
            backend.route("POST " + base + "callback", request -> callback(provider, base + "token?", request));
            backend.route("GET " + base + "token", request -> Reply.html("Signed in", ""));
        }
    }

    /** The sign-in's name for a login type ("google", ...), or null when it is none of these. */
    public static String name(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : null;
    }

    private Reply page(String provider, String action) {
        String account = providerAccounts.get(provider);
        String code = "";
        if (account != null) {
            code = UUID.randomUUID().toString();
            codes.put(code, new String[]{provider, account});
        }
        return Reply.html("Sign in", "<form method=\"post\" action=\"" + action + "\">"
                + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\">"
                + "<button>" + (account == null ? "Cancel" : "Continue as " + account) + "</button></form>");
    }

    private Reply callback(String provider, String tokenPage, Request request) {
        String[] grant = codes.remove(String.valueOf(XDBackend.query(request.body).get("code")));
        if (grant == null || !grant[0].equals(provider)) {
            return Reply.redirect(tokenPage + "error=access_denied");
        }
        String token = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        tokens.put(token, new String[]{provider, secret, grant[1]});
        return Reply.redirect(tokenPage + (provider.equals("apple") ? "code=" : "secret=") + secret + "&token=" + token);
    }

    /** The account a union sign-in's token stands for, or null when it is not valid. */
    public String account(int type, String token, String secret, String code) {
        if (type == GOOGLE) {
            return com.google.android.gms.auth.api.signin.GoogleSignIn.issued(token) ? token : null;
        }
        if (type == FACEBOOK) {
            com.facebook.AccessToken current = com.facebook.AccessToken.getCurrentAccessToken();
            return current != null && current.getToken().equals(token) && current.getUserId().equals(secret) ? secret : null;
        }
        String[] issued = tokens.get(token);
        boolean valid = issued != null && issued[0].equals(name(type)) && issued[1].equals(type == APPLE ? code : secret);
        return valid ? issued[2] : null;
    }
}
