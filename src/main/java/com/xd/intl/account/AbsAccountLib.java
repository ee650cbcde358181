/*
 * Package-private abstract account API whose static getInstance hands back
 * XDAccountCore.getInstance(), so the public XDGAccount facade and the rest of the package reach
 * the concrete implementation only through this type. Its methods cover init, login, logout, user
 * lookup, status callbacks, binding, cancellation and token checks.
 */
package com.xd.intl.account;

import android.app.Activity;

import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;

abstract class AbsAccountLib {

    /**
     * Resolved on every call, not cached here, so which object answers depends entirely on
     * XDAccountCore.getInstance().
     */
    public static AbsAccountLib getInstance() {
        return XDAccountCore.getInstance();
    }

    public abstract void init(Activity activity);

    public abstract void login(LoginEntriesConfig config, Callback<XDGUser> callback);

    public abstract void loginByType(LoginEntryType entry, Callback<XDGUser> callback);

    public abstract void logout();

    public abstract void openUserCenter();

    public abstract void addUserStatusChangeCallback(XDGUserStatusChangeCallback listener);

    public abstract XDGUserStatusChangeCallback getUserStatusChangeCallback();

    public abstract void getUser(Callback<XDGUser> listener);

    public abstract void accountCancellation();

    public abstract void bindByType(LoginEntryType type, XDGBindResultCallback callback);

    public abstract boolean isTokenActiveWithType(LoginEntryType type);

}
