/*
 * Serves account calls by delegating to an AccountService that Skynet looks up by the type string
 * given to the constructor. Most methods hand back the service's Observable as it is, so the
 * caller picks threads and subscribes. processSignIn alone subscribes itself: it chains sign-in
 * into a user lookup, runs the calls on the io scheduler and delivers the result on the Android
 * main thread through an AbstractSubscriber that wraps the callback.
 */
package com.xd.intl.account.model;

import com.taptap.reactor.Observable;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.skynet.Skynet;
import com.xd.intl.account.bean.BindItemBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.bean.UnbindTypeBean;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.account.service.AccountService;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;

import java.util.List;

public class AccountDataSourceImpl implements IAccountDataSource {
    private final AccountService mApiService;

    public AccountDataSourceImpl(String type) {
        mApiService = Skynet.getService(type, AccountService.class);
    }


    @Override
    public void processSignIn(final SignInToken token, String eventSessionId,CallbackStub<XDGUser> callbackStub) {
        // The user lookup starts only after signIn emits a token; an error in either call ends the
        // chain and reaches the subscriber.
        signIn(token, eventSessionId).flatMap(new Func1<XDAccessToken, Observable<XDGUser>>() {
            @Override
            public Observable<XDGUser> call(final XDAccessToken accessToken) {
                return mApiService.getUserInfo().flatMap(new Func1<XDGUser, Observable<XDGUser>>() {
                    @Override
                    public Observable<XDGUser> call(XDGUser user) {
                        // The token from signIn is set on the fetched user, so the callback
                        // receives both together.
                        user.setAccessToken(accessToken);
                        return Observable.just(user);
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber(callbackStub));
    }

    @Override
    public Observable<XDAccessToken> signIn(final SignInToken token, String eventSessionId) {
        return mApiService.signIn(token,  eventSessionId);
    }

    @Override
    public Observable<BindStatusBean> bind(final SignInToken token) {
        return mApiService.bindAccount(token);
    }

    @Override
    public Observable<BindStatusBean> unBind(LoginEntryType entryType) {
        // The service takes a bean holding only the numeric login type, not the enum itself.
        UnbindTypeBean unbind = new UnbindTypeBean(entryType.getType());
        return mApiService.unbindAccount(unbind);
    }

    @Override
    public Observable<List<BindItemBean>> getBindAccountStatus() {
        return mApiService.getBindAccountStatus();
    }

    @Override
    public Observable<TapSessionToken> connectTDSServer() {
        return mApiService.connectTDSServer();
    }

    @Override
    public Observable<XDGUser> getUserInfo() {
        return mApiService.getUserInfo();
    }

}
