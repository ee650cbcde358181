/*
 * Publishes account operations through the ISC mechanism under the service name "XDAccount", so
 * other modules can call them by string name in the same way SignInFactory calls "XDThirdLogin".
 * Each static method forwards its arguments unchanged to the matching XDGAccount method. Only
 * eight operations are exposed; accountCancellation, bindByType and isTokenActiveWithType are
 * reachable only through XDGAccount directly.
 */
package com.xd.intl.account;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;

/**
 * This string is the lookup key for callers; renaming it breaks any module that requests the
 * service by name.
 */
@IscService("XDAccount")
public class IscXDAccountService {

    @IscMethod("init")
    public static void init(Activity activity) {
        XDGAccount.init(activity);
    }

    @IscMethod("login")
    public static void login(LoginEntriesConfig config, Callback<XDGUser> callback) {
        XDGAccount.login(config, callback);
    }

    @IscMethod("loginByType")
    public static void loginByType(LoginEntryType entry, Callback<XDGUser> callback) {
        XDGAccount.loginByType(entry, callback);
    }

    @IscMethod("logout")
    public static void logout() {
        XDGAccount.logout();
    }

    @IscMethod("openUserCenter")
    public static void openUserCenter() {
        XDGAccount.openUserCenter();
    }

    @IscMethod("addUserStatusChangeCallback")
    public static void addUserStatusChangeCallback(XDGUserStatusChangeCallback listener) {
        XDGAccount.addUserStatusChangeCallback(listener);
    }

    @IscMethod("getUserStatusChangeCallback")
    public static XDGUserStatusChangeCallback getUserStatusChangeCallback() {
        return XDGAccount.getUserStatusChangeCallback();
    }

    @IscMethod("getUser")
    public static void getUser(Callback<XDGUser> listener) {
        XDGAccount.getUser(listener);
    }

}
