package com.xd.third.login;

import android.content.Context;

/**
 * Static entry point; every call goes to the single XDThirdLoginCore instance.
 */
public class XDGThirdLogin {

    public static void init(Context context) {
        AbsThirdLoginLib.getInstance().init(context);
    }
}
