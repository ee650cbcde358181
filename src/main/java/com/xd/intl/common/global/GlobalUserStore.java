/*
 * Enum singleton that keeps the current user and token in volatile fields and mirrors each change
 * to a preferences file as JSON. The getters return null until init has loaded what was saved, and
 * isInitialized tells whether it has run. Clearing wipes the whole file, so user and token are
 * always dropped together.
 */
package com.xd.intl.common.global;

import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.SP;

/**
 * The signed-in user and its access token, kept across launches in the app's preferences.
 */
public enum GlobalUserStore {
    INSTANCE;

    private static final String SP_NAME = "xdg_global_user_store";
    private static final String KEY_USER = "xdg_user";
    private static final String KEY_TOKEN = "xdg_access_token";

    private volatile boolean initialized;
    private volatile XDGUser currentUser;
    private volatile XDAccessToken currentToken;

    /**
     * Loads what an earlier launch saved.
     */
    public void init() {
        SP sp = SP.getSP(SP_NAME);
        // A missing or malformed stored value yields null through json2Obj rather than throwing.
        currentUser = GsonUtils.json2Obj(sp.getString(KEY_USER, null), XDGUser.class);
        currentToken = GsonUtils.json2Obj(sp.getString(KEY_TOKEN, null), XDAccessToken.class);
        // Set last, so a thread that sees it true also sees the loaded user and token.
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public XDGUser getCurrentXDUser() {
        return currentUser;
    }

    public XDAccessToken getCurrentAccessToken() {
        return currentToken;
    }

    public void saveXDUser(XDGUser user) {
        currentUser = user;
        SP.getSP(SP_NAME).putString(KEY_USER, GsonUtils.obj2Json(user));
    }

    public void saveAccessToken(XDAccessToken token) {
        currentToken = token;
        SP.getSP(SP_NAME).putString(KEY_TOKEN, GsonUtils.obj2Json(token));
    }

    /**
     * Drops the token and, with it, the user it signed in.
     */
    public void clearToken() {
        currentToken = null;
        currentUser = null;
        // Removes every key of this file, the saved user as well as the token.
        SP.getSP(SP_NAME).clear();
    }

    public void logout() {
        clearToken();
    }
}
