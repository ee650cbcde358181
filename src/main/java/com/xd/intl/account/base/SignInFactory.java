/*
 * Maps a LoginEntryType to the ISignInTask that performs it. Guest and TapTap tasks are built
 * directly; Google, Facebook, Twitter, Line and Apple tasks come from the ISC service
 * "XDThirdLogin", whose named methods are invoked with the fragment and callback and whose results
 * are cast to ISignInTask. An IscException from the lookup or call is logged as a warning and
 * leaves the task null, so it ends in the same exception path as an unsupported type.
 */
package com.xd.intl.account.base;

import android.app.Fragment;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.isc.Service;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.impl.GuestSignInImpl;
import com.xd.intl.account.impl.TapTapSignInImpl;
import com.xd.intl.common.utils.TDSLogger;

public class SignInFactory {

    public static ISignInTask create(Fragment signInFragment, LoginEntryType type,
                                     AuthorizationSaveThirdTokenStub callback) {
        // Starts as null so that any branch that matches nothing falls through to the final throw.
        ISignInTask signInTask = null;
        if (type == LoginEntryType.GUEST) {
            // Guest sign-in needs only the callback, not the fragment.
            signInTask = new GuestSignInImpl(callback);
        } else if (type == LoginEntryType.TAP_TAP) {
            signInTask = new TapTapSignInImpl(signInFragment, callback);
        } else {
            // 三方登录
            try {
                // Looked up on each call for a third-party type, so the third-party module is
                // needed only when such a type is requested.
                Service xdThirdLogin = IscServiceManager.service("XDThirdLogin");
                if (type == LoginEntryType.GOOGLE) {
                    // A null result from the service also ends in the final throw; a result that
                    // is not an ISignInTask raises ClassCastException, which neither this method
                    // nor AuthorizationTask catches.
                    signInTask = (ISignInTask) xdThirdLogin.method("getGoogleImpl").call(signInFragment, callback);
                } else if (type == LoginEntryType.FACEBOOK) {
                    signInTask = (ISignInTask) xdThirdLogin.method("getFacebookImpl").call(signInFragment, callback);
                } else if (type == LoginEntryType.TWITTER) {
                    signInTask = (ISignInTask) xdThirdLogin.method("getTwitterImpl").call(signInFragment, callback);
                } else if (type == LoginEntryType.LINE) {
                    signInTask = (ISignInTask) xdThirdLogin.method("getLineImpl").call(signInFragment, callback);
                } else if (type == LoginEntryType.APPLE) {
                    signInTask = (ISignInTask) xdThirdLogin.method("getAppleImpl").call(signInFragment, callback);
                }
            } catch (IscException e) {
                // Only the message is logged; the type falls through with a null task.
                TDSLogger.w("get XDThirdLogin impl error: " + e.getMessage());
            }
        }
        // Any type not handled above, or a failed lookup, ends as an IllegalArgumentException,
        // which AuthorizationTask reports as a failed sign-in; callers never receive null.
        if (signInTask == null) throw new IllegalArgumentException();
        return signInTask;
    }

}
