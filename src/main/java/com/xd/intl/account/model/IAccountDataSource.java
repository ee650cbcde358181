/*
 * Contract for account network calls: sign-in, binding and unbinding third-party logins, bind
 * status, the TDS session and user info, mostly as Observables that the caller subscribes to.
 */
package com.xd.intl.account.model;

import com.taptap.reactor.Observable;
import com.xd.intl.account.bean.BindItemBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;

import java.util.List;

public interface IAccountDataSource {

    /**
     * Unlike the other methods it returns nothing and reports through the callback.
     */
    void processSignIn(SignInToken signInToken, String eventSessionId, CallbackStub<XDGUser> callbackStub);

    Observable<XDAccessToken> signIn(SignInToken signInToken, String eventSessionId);

    Observable<BindStatusBean> bind(SignInToken signInToken);

    Observable<BindStatusBean> unBind(LoginEntryType entryType);

    Observable<List<BindItemBean>> getBindAccountStatus();

    Observable<TapSessionToken> connectTDSServer();

    Observable<XDGUser> getUserInfo();
}
