// Stand-in for the game SDK backend's account endpoints, added to the XDBackend route table. State
// is real: users, the sign-in accounts that reach them, the MAC tokens (kid -> mac_key) handed out
// at login and the LeanCloud session tokens, kept in its LeanCloudStore with each user's authData
// (the uid and access_token of each sign-in, recorded as the user signs in or binds). Sign-in
// tokens are checked with the sign-in stand-ins (a guest id must be present; a TapTap kid and
// mac_key must be the TapTap stand-in's current token; ThirdLoginBackend checks the others). Calls
// that need a user are checked against the request's MAC Authorization header. Bindings: a user
// binds another sign-in unless it reaches another user; unbinding the guest type, or the last
// sign-in, deletes the user. The account cancellation page (a game's logoutUrl,
// /account/cancellation) takes the kid and mac_key of a signed-in user; its form posts them to
// /account/cancellation/success, which deletes the user.
package com.xd.intl.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.TapLoginHelper;
import com.xd.intl.stub.backend.XDBackend.Reply;
import com.xd.intl.stub.backend.XDBackend.Request;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountBackend {
    public static final int GUEST = 0;
    public static final int TAP_TAP = 5;
    public static final int INVALID_TOKEN = 40001;
    public static final int UNAUTHORIZED = 40100;
    private static final Pattern MAC_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** A user: its id, the login type it last signed in with, and the names of its sign-ins. */
    public static final class User {
        public final String id;
        public volatile int loginType;
        public final List<String> boundAccounts = new java.util.concurrent.CopyOnWriteArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    private final AtomicInteger nextId = new AtomicInteger(1001);
    /** Users by id. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** "type:sign-in id" -> user id. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** kid -> {mac_key, user id}; a removed kid is an expired token. */
    public final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** The LeanCloud cloud of these users. */
    public final LeanCloudStore leanCloud = LeanCloudStore.start();
    /** LeanCloud session token -> user id. */
    public final Map<String, String> sessionTokens = leanCloud.sessionTokens;

    /** The web sign-in pages and the checks of the other sign-ins' tokens. */
    public final ThirdLoginBackend thirdLogin;

    public AccountBackend(XDBackend backend) {
        thirdLogin = new ThirdLoginBackend(backend);
        backend.route("POST /api/login/v1/union", this::signIn);
        backend.route("GET /api/account/v1/info", request -> withUser(request, this::userInfo));
        backend.route("POST /api/login/v1/syn", request -> withUser(request, this::sessionToken));
        backend.route("GET /api/account/v1/bind/list", request -> withUser(request, this::bindList));
        backend.route("POST /api/account/v1/bind", request -> withUser(request, this::bind));
        backend.route("POST /api/account/v1/unbind", request -> withUser(request, this::unbind));
        backend.route("GET /account/cancellation", this::cancellationPage);
        backend.route("POST /account/cancellation/success", this::cancel);
    }

    private Reply signIn(Request request) {
        JsonObject token = request.json();
        int type = token.get("type").getAsInt();
        String id = account(token);
        if (id == null) return Reply.error(INVALID_TOKEN, "login type " + type + " token is not valid");
        String name = name(type);
        String userId = accounts.computeIfAbsent(type + ":" + id, key -> {
            User user = new User(String.valueOf(nextId.getAndIncrement()));
            user.boundAccounts.add(name);
            users.put(user.id, user);
            return user.id;
        });
        users.get(userId).loginType = type;
        linkAuthData(userId, type, id, token);
        String kid = UUID.randomUUID().toString();
        String macKey = UUID.randomUUID().toString().replace("-", "");
        tokens.put(kid, new String[]{macKey, userId});
        JsonObject data = new JsonObject();
        data.addProperty("kid", kid);
        data.addProperty("mac_key", macKey);
        data.addProperty("token_type", "mac");
        data.addProperty("mac_algorithm", "hmac-sha-1");
        return Reply.ok(data);
    }

    /** The sign-in account a token proves, or null when the sign-in stand-ins refuse it. */
    private String account(JsonObject token) {
        int type = token.get("type").getAsInt();
        String id = token.has("token") ? token.get("token").getAsString() : "";
        String secret = token.has("secret") ? token.get("secret").getAsString() : "";
        if (type == GUEST) {
            return id.isEmpty() ? null : id;
        } else if (type == TAP_TAP) {
            AccessToken tapToken = TapLoginHelper.getCurrentAccessToken();
            return tapToken != null && Objects.equals(tapToken.kid, id) && Objects.equals(tapToken.mac_key, secret) ? id : null;
        }
        return ThirdLoginBackend.name(type) == null ? null : thirdLogin.account(type, id, secret,
                token.has("code") ? token.get("code").getAsString() : "");
    }

    /** The sign-in's name for a login type ("guest", "taptap", "google", ...). */
    private static String name(int type) {
        return type == GUEST ? "guest" : type == TAP_TAP ? "taptap" : ThirdLoginBackend.name(type);
    }

    /** Records the sign-in in the user's LeanCloud authData: its uid and access token. */
    private void linkAuthData(String userId, int type, String id, JsonObject token) {
        leanCloud.link(userId, name(type), Map.of("uid", id,
                "access_token", token.has("token") ? token.get("token").getAsString() : ""));
    }

    private Reply bindList(Request request, User user) {
        JsonArray list = new JsonArray();
        for (String name : user.boundAccounts) {
            JsonObject item = new JsonObject();
            item.addProperty("loginName", name);
            item.addProperty("status", 1);
            list.add(item);
        }
        return Reply.ok(list);
    }

    /** Binds the sign-in of the token to the user, unless it already reaches another user. */
    private Reply bind(Request request, User user) {
        JsonObject token = request.json();
        int type = token.get("type").getAsInt();
        String id = account(token);
        if (id == null) return Reply.error(INVALID_TOKEN, "login type " + type + " token is not valid");
        String owner = accounts.putIfAbsent(type + ":" + id, user.id);
        boolean bound = owner == null || owner.equals(user.id);
        if (bound && !user.boundAccounts.contains(name(type))) user.boundAccounts.add(name(type));
        if (bound) linkAuthData(user.id, type, id, token);
        return bindStatus(bound);
    }

    /** Unbinds a sign-in type; the guest type, or the user's last sign-in, deletes the user. */
    private Reply unbind(Request request, User user) {
        int type = request.json().get("type").getAsInt();
        boolean unbound = accounts.entrySet().removeIf(account -> account.getKey().startsWith(type + ":")
                && account.getValue().equals(user.id));
        user.boundAccounts.remove(name(type));
        if (unbound && (type == GUEST || user.boundAccounts.isEmpty())) delete(user);
        return bindStatus(unbound);
    }

    private static Reply bindStatus(boolean status) {
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        return Reply.ok(data);
    }

    /** The user, its sign-ins and its tokens are gone. */
    public void delete(User user) {
        users.remove(user.id);
        accounts.values().removeIf(user.id::equals);
        tokens.values().removeIf(token -> token[1].equals(user.id));
    }

    /** The account cancellation page (the game's logoutUrl): for the signed-in kid and mac_key. */
    private Reply cancellationPage(Request request) {
        String[] token = signedToken(request.query);
        if (token == null) return Reply.html("Delete account", "<p>Please log in again.</p>");
        return Reply.html("Delete account", "<form method=\"post\" action=\"/account/cancellation/success\">"
                + "<input type=\"hidden\" name=\"kid\" value=\"" + request.query.get("kid") + "\">"
                + "<input type=\"hidden\" name=\"mac_key\" value=\"" + token[0] + "\">"
                + "<button type=\"submit\">Delete account " + token[1] + "</button></form>");
    }

    private Reply cancel(Request request) {
        String[] token = signedToken(XDBackend.query(request.body));
        if (token == null) return Reply.html("Delete account", "<p>Please log in again.</p>");
        delete(users.get(token[1]));
        return Reply.html("Account deleted", "<p>The account is deleted.</p>");
    }

    /** The token of the kid and mac_key fields, or null when they are not a valid pair. */
    private String[] signedToken(Map<String, String> fields) {
        String[] token = fields.get("kid") == null ? null : tokens.get(fields.get("kid"));
        return token != null && token[0].equals(fields.get("mac_key")) ? token : null;
    }

    private Reply userInfo(Request request, User user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("loginType", user.loginType);
        JsonArray bound = new JsonArray();
        user.boundAccounts.forEach(bound::add);
        data.add("boundAccounts", bound);
        return Reply.ok(data);
    }

    private Reply sessionToken(Request request, User user) {
        String sessionToken = UUID.randomUUID().toString().replace("-", "");
        sessionTokens.put(sessionToken, user.id);
        JsonObject data = new JsonObject();
        data.addProperty("sessionToken", sessionToken);
        return Reply.ok(data);
    }

    public interface UserRoute {
        Reply handle(Request request, User user);
    }

    /**
     * Runs the route for the user whose token signed the request: MAC id="kid",ts,nonce,mac over
     * "ts\nnonce\nMETHOD\npath?query\nhost\nport\n" with the token's mac_key (HMAC-SHA1, Base64).
     */
    public Reply withUser(Request request, UserRoute route) {
        List<String> header = request.headers.get("Authorization");
        Map<String, String> fields = new ConcurrentHashMap<>();
        if (header != null && header.get(0).startsWith("MAC ")) {
            Matcher matcher = MAC_FIELD.matcher(header.get(0));
            while (matcher.find()) fields.put(matcher.group(1), matcher.group(2));
        }
        String[] token = fields.containsKey("id") ? tokens.get(fields.get("id")) : null;
        if (token == null) return Reply.error(UNAUTHORIZED, "access token is invalid");
        String host = request.headers.get("Host").get(0);
        int colon = host.lastIndexOf(':');
        String signed = fields.get("ts") + "\n" + fields.get("nonce") + "\n" + request.method + "\n"
                + request.rawPathAndQuery() + "\n" + host.substring(0, colon) + "\n" + host.substring(colon + 1) + "\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(fields.get("mac"))) return Reply.error(UNAUTHORIZED, "signature does not match");
        } catch (Exception e) {
            return Reply.error(UNAUTHORIZED, String.valueOf(e));
        }
        return route.handle(request, users.get(token[1]));
    }
}
