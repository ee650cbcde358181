/*
 * Exposes the third-party login module through the IscService registry as XDThirdLogin, with each
 * IscMethod tag giving the string name its entry point is registered under. One method forwards
 * context setup to XDGThirdLogin. The others each construct a new sign-in handler for Google,
 * Facebook, Line, Twitter or Apple, bound to the caller's fragment and token-saving callback.
 */
package com.xd.third.login.isc;

import android.app.Fragment;
import android.content.Context;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.third.login.XDGThirdLogin;
import com.xd.third.login.impl.AppleSignInImpl;
import com.xd.third.login.impl.FacebookSignInImpl;
import com.xd.third.login.impl.GoogleSignImpl;
import com.xd.third.login.impl.LineSignInImpl;
import com.xd.third.login.impl.TwitterSignInImpl;

@IscService("XDThirdLogin")
public class IscThirdLoginService {

    @IscMethod("init")
    public static void init(Context context) {
        XDGThirdLogin.init(context);
    }

    @IscMethod("getGoogleImpl")
    public static GoogleSignImpl getGoogleImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        return new GoogleSignImpl(fragment,callback);
    }

    @IscMethod("getFacebookImpl")
    public static FacebookSignInImpl getFacebookImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        return new FacebookSignInImpl(fragment,callback);
    }

    @IscMethod("getLineImpl")
    public static LineSignInImpl getLineImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        return new LineSignInImpl(fragment,callback);
    }

    @IscMethod("getTwitterImpl")
    public static TwitterSignInImpl getTwitterImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        return new TwitterSignInImpl(fragment,callback);
    }

    /**
     * Registered as getAppleImpl, so string-based lookups must use that name even though the Java
     * method is getAppleSignInImpl.
     */
    @IscMethod("getAppleImpl")
    public static AppleSignInImpl getAppleSignInImpl(Fragment fragment, AuthorizationSaveThirdTokenStub callback) {
        return new AppleSignInImpl(fragment,callback);
    }

}
