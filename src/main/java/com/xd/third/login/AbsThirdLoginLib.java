package com.xd.third.login;

import android.content.Context;

/**
 * Common surface for third-party login; getInstance always returns the XDThirdLoginCore
 * singleton.
 */
abstract class AbsThirdLoginLib {

    public abstract void init(Context context);

    public static AbsThirdLoginLib getInstance() {
        return XDThirdLoginCore.getInstance();
    }
}
