/*
 * Public static facade over the package-private AbsAccountLib. Every method fetches
 * AbsAccountLib.getInstance() at call time and forwards its arguments unchanged, returning the
 * result where there is one, so this class holds no state of its own. Results arrive through the
 * given callbacks or return values exactly as the underlying implementation produces them.
 */
package com.xd.intl.account;

import android.app.Activity;

import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;

/**
 * Because no instance is cached here, a change in what XDAccountCore.getInstance() returns takes
 * effect on the next call.
 */
public class XDGAccount {

    public static void init(Activity activity) {
        AbsAccountLib.getInstance().init(activity);
    }

    public static void login(LoginEntriesConfig config, Callback<XDGUser> callback) {
        AbsAccountLib.getInstance().login(config, callback);
    }

    public static void loginByType(LoginEntryType entry, Callback<XDGUser> callback) {
        AbsAccountLib.getInstance().loginByType(entry, callback);
    }

    public static void logout() {
        AbsAccountLib.getInstance().logout();
    }

    public static void openUserCenter() {
        AbsAccountLib.getInstance().openUserCenter();
    }

    public static void addUserStatusChangeCallback(XDGUserStatusChangeCallback listener) {
        AbsAccountLib.getInstance().addUserStatusChangeCallback(listener);
    }

    /**
     * Returns exactly what the implementation returns, including null if it gives null.
     */
    public static XDGUserStatusChangeCallback getUserStatusChangeCallback() {
        return AbsAccountLib.getInstance().getUserStatusChangeCallback();
    }

    public static void getUser(Callback<XDGUser> listener) {
        AbsAccountLib.getInstance().getUser(listener);
    }

    public static void accountCancellation() {
        AbsAccountLib.getInstance().accountCancellation();
    }

    public static void bindByType(LoginEntryType type, XDGBindResultCallback callback) {
        AbsAccountLib.getInstance().bindByType(type, callback);
    }

    /**
     * Synchronous check, unlike login and getUser, which deliver their results through callbacks.
     */
    public static boolean isTokenActiveWithType(LoginEntryType type) {
        return AbsAccountLib.getInstance().isTokenActiveWithType(type);
    }

}
