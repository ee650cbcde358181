/*
 * A single enum instance is the account-backend facade, passing every operation to an
 * `AccountDataSourceImpl` that `init` creates. Each interface method first calls `checkInit`,
 * which throws `IllegalArgumentException` until `init` has run. `processSignIn` chains the token
 * sign-in, stores the returned access token, then runs `getUserInfo`; it works on an io thread and
 * hands the result to the callback on the main thread. `getUserInfo` adds the stored access token
 * and login type to the fetched user, then saves it.
 */
package com.xd.intl.account.impl;

import com.taptap.reactor.Observable;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.xd.intl.account.bean.BindItemBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.account.model.AccountDataSourceImpl;
import com.xd.intl.account.model.IAccountDataSource;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.TDSLogger;

import java.util.List;

public enum TDSGlobalAccountComponent implements IAccountDataSource {
    INSTANCE;

    private IAccountDataSource mAccountDataSource;

    private boolean init;

    public void init() {
        // Each call replaces the data source with a new one built with "tds".
        mAccountDataSource = new AccountDataSourceImpl("tds");
        init = true;
    }

    public boolean initialized() {
        return init;
    }

    public void checkInit() {
        if (!init) {
            throw new IllegalArgumentException("AccountComponent must be init!");
        }
    }

    @Override
    public void processSignIn(SignInToken token, String sessionId, final CallbackStub<XDGUser> callback) {
        checkInit();
        mAccountDataSource.signIn(token, sessionId)
                .flatMap(new Func1<XDAccessToken, Observable<XDGUser>>() {
                    @Override
                    public Observable<XDGUser> call(XDAccessToken xdAccessToken) {
                        //储存access token 数据
                        GlobalUserStore.INSTANCE.saveAccessToken(xdAccessToken);

                        return getUserInfo();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<XDGUser>(callback));
    }

    @Override
    public Observable<XDGUser> getUserInfo() {
        checkInit();

        // Read before the request is made, so this is the user stored before this fetch. If the
        // store throws `IllegalArgumentException`, the value stays null and no login type is
        // copied.
        XDGUser referenceXDUser = null;
        try {
            referenceXDUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        } catch (IllegalArgumentException e) {
            TDSLogger.e(e.getMessage());
        }

        final XDGUser storedUser = referenceXDUser;
        return mAccountDataSource.getUserInfo().flatMap(new Func1<XDGUser, Observable<? extends XDGUser>>() {
            @Override
            public Observable<? extends XDGUser> call(XDGUser xdgUser) {
                // The login type is copied from the earlier user only when an access token exists
                // and an earlier user was stored. Otherwise the fetched user keeps the type the
                // server sent.
                if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
                    xdgUser.setAccessToken(GlobalUserStore.INSTANCE.getCurrentAccessToken());

                    // assign loginType , don't clear
                    if (storedUser != null) {
                        xdgUser.setLoginType(storedUser.getLoginType());
                        xdgUser.setLoginTypeEntryName(LoginEntriesHelper.getLoginEntryTypeByType(storedUser.getLoginType()).getName());
                    }
                }

                // The entry name is recomputed from the final login type. For example, when stored
                // type X was copied, this gives the same name that was set just above.
                xdgUser.setLoginTypeEntryName(LoginEntriesHelper.getLoginEntryTypeByType(xdgUser.getLoginType()).getName());

                // save xdUser
                GlobalUserStore.INSTANCE.saveXDUser(xdgUser);
                // The enriched user has already been saved when the stream emits it.
                return Observable.just(xdgUser);
            }
        });
    }

    @Override
    public Observable<XDAccessToken> signIn( SignInToken token,String sessionId) {
        checkInit();
        // These delegates add no scheduling, so callers choose the threads themselves.
        return mAccountDataSource.signIn(token, sessionId);
    }

    @Override
    public Observable<BindStatusBean> bind(SignInToken token) {
        checkInit();
        return mAccountDataSource.bind(token);
    }

    @Override
    public Observable<BindStatusBean> unBind( LoginEntryType type) {
        checkInit();
        return mAccountDataSource.unBind(type);
    }

    @Override
    public Observable<List<BindItemBean>> getBindAccountStatus() {
        checkInit();
        return mAccountDataSource.getBindAccountStatus();
    }

    @Override
    public Observable<TapSessionToken> connectTDSServer() {
        checkInit();
        return mAccountDataSource.connectTDSServer();
    }
}
