/*
 * Runs one account sign-in from a sign-in view. `login` first checks the network and any attempt
 * already running, then asks the authorization component for a third-party token.
 * `processLoginByToken` trades that token with the account backend. If no matching signed-in
 * `TDSUser` exists, `syncTDSServer` and `syncWithSessionToken` fetch a session token and create
 * that user. Results go to `mCallback`; when it was set by the two-argument constructor or
 * `setLoginCallback`, it clears `loginStatus` before passing the result on. `loginStatus` is the
 * shared busy flag that keeps a second attempt from starting while one is running.
 */
package com.xd.intl.account.impl;

import android.app.Activity;
import android.text.TextUtils;

import cn.leancloud.LCException;

import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.tracker.aliyun.CloudLogHelper;
import com.xd.intl.common.tracker.aliyun.LoginLogger;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.concurrent.atomic.AtomicInteger;

public class AccountSignInPresenterImpl implements AccountContract.AccountSignInPresenter {
    private AccountContract.AccountSignInView mView;
    private Activity mActivity;
    /**
     * Stays null when only the `Activity` constructor is used, so `setLoginCallback` must be
     * called before `login`.
     */
    private CallbackStub<XDGUser> mCallback;

    private static final int LOGIN_PROCESSING = 1;
    /**
     * Holds 0 when idle and `LOGIN_PROCESSING` while an attempt runs. `signInStart` sets it, and
     * the wrapped callbacks or `setLoginStatus` clear it.
     */
    private volatile AtomicInteger loginStatus = new AtomicInteger(0);

    public AccountSignInPresenterImpl(Activity activity) {
        mActivity = activity;

    }

    public AccountSignInPresenterImpl(Activity activity, CallbackStub<XDGUser> callback) {
        mActivity = activity;
        // The wrapper clears the busy flag before the caller sees the result, so the caller may
        // start a new login from inside its own callback.
        mCallback = new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser xdgUser, XDGError error) {
                resetLoginStatus();

                callback.onCallback(xdgUser, error);
            }
        };
    }

    /**
     * 每次调用{@link #login(LoginEntryType)}都需要reset login status
     */
    public void setLoginCallback(final CallbackStub<XDGUser> callback) {
        // Replaces any earlier callback, and wraps the new one the same way as the two-argument
        // constructor does.
        mCallback = new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser xdgUser, XDGError error) {
                resetLoginStatus();
                callback.onCallback(xdgUser, error);
            }

        };
    }

    /**
     * reset login status
     */
    @Override
    public void resetLoginStatus() {
        setLoginStatus(0);
    }

    @Override
    public void attachView(AccountContract.AccountSignInView view) {
        mView = view;
    }

    @Override
    public void unAttachView() {
        mView = null;
        mActivity = null;
    }

    @Override
    public void filterLoginEntries(LoginEntriesConfig entryConfig) {
        // Requires `attachView` first. The config's entry list is passed to the view unchanged.
        mView.showSignIn(entryConfig.getLoginEntryList());
    }

    @Override
    public void login(final LoginEntryType tempLoginType) {
        // Written to a static field before any check, so rejected attempts also change it.
        CloudLogHelper.tempLoginType = tempLoginType.getName();

        // The offline case reports through mCallback, which also resets loginStatus, unless a login
        // is already in progress.
        if (loginStatus.get() != LOGIN_PROCESSING && !NetworkStatusHelper.isNetworkAvailable(mActivity)) {
            TDSToastManager.instance().showShortMessage(mActivity, Res.getStringValue(mActivity, "tds_network_error_login"));
            mCallback.onCallback(null, new XDGError(tempLoginType.getType(), Res.getStringValue(mActivity, "tds_network_error_login")));
            return;
        }

        // A second call while busy is dropped silently, with no callback and no status change.
        if (loginStatus.get() == LOGIN_PROCESSING) {
            return;
        }

        // A rejected fast repeat also ends without a callback, and the busy flag stays 0.
        if (CheckClickHelper.isFastDoubleClick()) {
            return;
        }

        // A new `AuthorizationTask` is built for each attempt. The busy flag is set only when
        // `signInStart` runs, not here.
        TDSXDGAuthorizationComponent.INSTANCE.with(mActivity).signIn(tempLoginType, new AuthorizationSaveThirdTokenStub() {

            @Override
            public void signInStart() {
                TDSToastManager.instance().showLoading(mActivity);
                setLoginStatus(LOGIN_PROCESSING);

                LoginLogger.getInstance().login2Authorize();
            }

            @Override
            public void signInSuccess(LoginEntryType entryType, SignInToken token) {
                super.signInSuccess(entryType, token);

                TDSLogger.i("Authorization Success," + entryType.getName() + " Start to SignIn TDS Account");
                // This starts the backend exchange asynchronously, so the success event below is
                // logged before the backend answers.
                processLoginByToken(token);

                LoginLogger.getInstance().login2AuthorizeSuccess();
            }

            @Override
            public void signInFailed(LoginEntryType entryType, String error) {
                super.signInFailed(entryType, error);

                TDSLogger.i("Login failed:" + tempLoginType.getName());

                // The toast text depends on connectivity at failure time: authorization failed
                // when online, network error when offline. The provider's error string is used as
                // both message and detail.
                TDSToastManager.instance().showShortMessage(mActivity,
                        Res.getStringValue(mActivity, NetworkStatusHelper.isNetworkAvailable(mActivity) ? "tds_authorization_failed" : "tds_network_error_login"));
                mCallback.onCallback(null, new XDGError(entryType.getType(), error, error));

                LoginLogger.getInstance().login2AuthorizeFailed(error);
            }

            @Override
            public void signInCancel(LoginEntryType entryType) {
                super.signInCancel(entryType);

                String errorMessage = "Login signInCancel:" + tempLoginType.getName();
                TDSToastManager.instance().showShortMessage(mActivity, Res.getStringValue(mActivity, "tds_authorization_cancel"));
                TDSLogger.i(errorMessage);
                // A cancel is reported to the caller as an error carrying the localized cancel
                // text.
                mCallback.onCallback(null, new XDGError(entryType.getType(),
                        Res.getStringValue(mActivity, "tds_authorization_cancel")));

                LoginLogger.getInstance().login2AuthorizeFailed(errorMessage);
            }
        });

    }

    /**
     * The result arrives on the main thread because `processSignIn` observes there. On success,
     * the backend user is stamped with the token's login type and its entry name, and is stored
     * before any `TDSUser` work.
     */
    private void processLoginByToken(final SignInToken token) {
        TDSGlobalAccountComponent.INSTANCE.processSignIn(token, LoginLogger.getInstance().getEventSessionId(), new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser backendUser, XDGError backendError) {

                if (backendUser != null) {

                    TDSLogger.i("SignIn TDS Account success!");
                    LoginLogger.getInstance().loginPreLoginSuccess();

                    backendUser.setLoginType(token.getLoginType());
                    backendUser.setLoginTypeEntryName(LoginEntriesHelper.getLoginEntryTypeByType(token.getLoginType()).getName());
                    GlobalUserStore.INSTANCE.saveXDUser(backendUser);
                    try {
                        TDSUser tdsCurrentUser = TDSUser.getCurrentUser();
                        // Sync is skipped only when the current `TDSUser` object id equals the
                        // backend user id, for example "abc" and "abc". A missing current user or
                        // a different id leads to `syncTDSServer`.
                        if (tdsCurrentUser != null && TextUtils.equals(tdsCurrentUser.getObjectId(), backendUser.getId())) {
                            // LC user is already loggined. skip login leanCloud.
                            mCallback.onCallback(backendUser, null);
                            if (mView != null) {
                                mView.dismissSignIn();
                            }
                        } else {
                            syncTDSServer(backendUser);
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        TDSLogger.e(throwable.getMessage());
                        // The `try` also covers starting `syncTDSServer`, so any throwable here
                        // still reports the stored backend user as a success.
                        mCallback.onCallback(backendUser, null);
                        if (mView != null) {
                            mView.dismissSignIn();
                        }
                    }

                } else {
                    // Here `backendError` is used as non-null whenever `backendUser` is null.
                    LoginLogger.getInstance().loginPreLoginFailed(backendError.getDetailDebugMsg());
                    TDSLogger.i("SignIn TDS Account failed code:[" + backendError.getCode() +
                            "] message:[" + backendError.getMessage() + "]");
                    // Only code 401 also clears the stored token. Every backend failure shows the
                    // backend message and passes `backendError` on unchanged.
                    if (backendError.getCode() == 401) {
                        GlobalUserStore.INSTANCE.clearToken();
                    }

                    TDSToastManager.instance().showShortMessage(mActivity, backendError.getMessage());
                    mCallback.onCallback(null, backendError);
                }
            }
        });
    }

    private void syncTDSServer(final XDGUser xdUser) {
        // The session token is requested on an io thread and delivered on the main thread.
        TDSGlobalAccountComponent.INSTANCE.connectTDSServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<TapSessionToken>(new CallbackStub<TapSessionToken>() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        // The loading indicator is shown again when the subscription starts.
                        TDSToastManager.instance().showLoading(mActivity);
                    }

                    @Override
                    public void onCallback(TapSessionToken tapSessionToken, XDGError error) {
                        TDSLogger.i("connect TDSServer successful : " + (error == null));
                        // Both values are passed on, and `syncWithSessionToken` checks the error
                        // first.
                        syncWithSessionToken(tapSessionToken, error, xdUser);
                    }
                }));
    }

    private void syncWithSessionToken(TapSessionToken tapSessionToken, XDGError error, XDGUser xdUser) {
        String authorizationFailedKey = "tds_authorization_failed";
        if (error != null) {
            // A connection error is passed to the caller as is, with no toast.
            mCallback.onCallback(null, error);

        } else {
            // A null token or an empty `sessionToken` falls to the 9999 error in the else branch
            // below.
            if (tapSessionToken != null && !TextUtils.isEmpty(tapSessionToken.sessionToken)) {
                try {
                    // sync user

                    TDSUser tdsUser = TDSUser.createWithSessionToken(TDSUser.class, xdUser.getId(), tapSessionToken.sessionToken);
                    if (tdsUser != null) {
                        // A non-null user built from the backend id and the session token counts
                        // as success.
                        mCallback.onCallback(xdUser, null);
                        if (mView != null) {
                            mView.dismissSignIn();
                        }
                    } else {
                        // when lc user is null, clear xd user info.
                        GlobalUserStore.INSTANCE.clearToken();

                        TDSToastManager.instance().showShortMessage(mActivity,
                                Res.getStringValue(mActivity, NetworkStatusHelper.isNetworkAvailable(mActivity) ? authorizationFailedKey : "tds_network_error_login"));

                        mCallback.onCallback(null, new XDGError(AbstractSubscriber.COMMON_ERROR, "login failed while create TDSUser"));
                    }

                } catch (Throwable throwable) {
                    // Guarded so a failure while handling an LCException still fails the login
                    // instead of escaping; other exceptions fall through to the success path.
                    try {
                        if (throwable instanceof LCException) {
                            // error code of server
                            GlobalUserStore.INSTANCE.clearToken();

                            TDSToastManager.instance().showShortMessage(mActivity,
                                    Res.getStringValue(mActivity, !NetworkStatusHelper.isNetworkAvailable(mActivity) ? "tds_network_error_login" : authorizationFailedKey));

                            mCallback.onCallback(null, new XDGError(AbstractSubscriber.COMMON_ERROR, "login failed while create TDSUser"));
                            return;
                        }
                    } catch (Throwable innerThrowable) {
                        innerThrowable.printStackTrace();
                        TDSLogger.e(innerThrowable.getMessage());
                        mCallback.onCallback(null, new XDGError(AbstractSubscriber.COMMON_ERROR, "login failed while create TDSUser"));
                        return;
                    }
                    throwable.printStackTrace();
                    TDSLogger.e(throwable.getMessage());
                    mCallback.onCallback(xdUser, null);
                    if (mView != null) {
                        mView.dismissSignIn();
                    }
                }
            } else {
                mCallback.onCallback(null, new XDGError(9999, "fetch tap session token error"));
            }
        }
    }


    /**
     * Public so that outside code can set or clear the busy flag directly; `resetLoginStatus`
     * passes 0.
     */
    public void setLoginStatus(int status) {
        loginStatus.set(status);
    }
}
