/*
 * A singleton account controller that signs users in, binds third-party accounts, logs out and
 * opens the account and cancellation screens. Login first tries the cached XD user or, failing
 * that, fetches the user with a stored access token; a found user must then pass the TDSUser
 * session check before success is reported. With neither a cached user nor a token, `login` shows
 * the sign-in dialog, while `loginByType` reports an error. Results go back through a wrapper
 * callback that handles logging, the payment follow-up and expired tokens. `init` must run first,
 * because it sets the activity reference that almost every method reads.
 */
package com.xd.intl.account;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.leancloud.LCException;

import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.reactor.Observable;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.entity.TapSessionToken;
import com.xd.intl.account.impl.AccountSignInPresenterImpl;
import com.xd.intl.account.impl.TDSGlobalAccountComponent;
import com.xd.intl.account.impl.TDSXDGAuthorizationComponent;
import com.xd.intl.account.ui.AccountCancellationDialogFragment;
import com.xd.intl.account.ui.AccountSafeFragment;
import com.xd.intl.account.ui.AccountSignInFragment;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.account.utils.XDLoginTokenManager;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.callback.XDGBindResultCallback;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.CheckNetworkManager;
import com.xd.intl.common.net.rest.SkynetInitiator;
import com.xd.intl.common.tracker.aliyun.CloudLogHelper;
import com.xd.intl.common.tracker.aliyun.LoginLogger;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSToastManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-process account state shared by every entry point: the `initialized` flag, the weak
 * activity reference, the sign-in presenter and the user-status listener.
 */
class XDAccountCore extends AbsAccountLib {

  /**
   * `volatile` makes the instance created inside the lock visible to threads that read it through
   * the unsynchronized first check.
   */
  private static volatile XDAccountCore instance;
  private AccountSignInPresenterImpl mLoginPresenter;
  /**
   * Kept weak so the singleton does not pin an Activity; `get()` may return null once the activity
   * is collected, and most methods dereference it without a check.
   */
  private WeakReference<Activity> mWeakRefActivity;
  /**
   * When null, `getUserStatusChangeCallback` falls back to a listener that only logs the code.
   */
  private XDGUserStatusChangeCallback mUserStatusCallback;
  /**
   * Set only at the end of `init`; `login`, `loginByType` and `bindByType` refuse to run with code
   * 9999 while it is false.
   */
  private boolean initialized = false;

  /**
   * Double-checked locking: the inner null check stops two threads that both passed the outer
   * check from creating two instances.
   */
  public static XDAccountCore getInstance() {
    if (instance == null) {
      synchronized (XDAccountCore.class) {
        if (instance == null) {
          instance = new XDAccountCore();
        }
      }
    }
    return instance;
  }

  @Override
  public void init(Activity activity) {
    // A new weak reference is made only when the activity differs, so repeated `init` calls with
    // the same activity keep the existing reference.
    if (mWeakRefActivity == null || mWeakRefActivity.get() != activity) {
      mWeakRefActivity = new WeakReference<>(activity);
    }

    // A fresh presenter is built on every `init`, so any login callback set on the previous
    // presenter is dropped.
    mLoginPresenter = new AccountSignInPresenterImpl(activity);

    // 初始化xd配置
    TDSGlobalAccountComponent.INSTANCE.init();
    // 初始化xd授权登录组件 用于登录、绑定XD
    TDSXDGAuthorizationComponent.INSTANCE.init();
    // Marked last, so if either component `init` throws, the login and bind entry points keep
    // reporting "not initialized".
    initialized = true;
  }

  @Override
  public void login(LoginEntriesConfig config, Callback<XDGUser> callback) {
    // The start event is logged before the init check, so a call made too early still produces a
    // start and a failure event.
    LoginLogger.getInstance().loginStart();
    if (!initialized) {
      if (callback != null) {
        callback.onCallback(null, new XDGError(9999, "not initialized", "not initialized"));
      }
      LoginLogger.getInstance().loginFailed("not initialized");
      return;
    }
    // A cached user is used right away and only refreshed in the background; the token fetch is
    // used just when no user is cached.
    Observable<XDGUser> xdUserObservable = readLocalUserCache();
    if (xdUserObservable != null) {
      // 本地有user缓存，后台刷新用户信息
      fetchUserInfoInBackground();
    } else {
      // access token 有效时拉取用户信息
      xdUserObservable = getUserInfoWhenAccessTokenValid();
    }
    // The wrapper treats this as a default login whenever a user source exists, so it will also
    // require the user's own login-type token to be active.
    Callback<XDGUser> internalCallback = generateInternalLoginCallback(xdUserObservable != null, callback);
    if (xdUserObservable != null) {
      // A cached user comes from `Observable.just` and is emitted synchronously on the calling
      // thread; a fetched user is delivered on the main thread.
      xdUserObservable.subscribe(
          new Action1<XDGUser>() {
            @Override
            public void call(XDGUser tempUser) {
              // 如果缓存登录成功,检测TDS这边account用户
              TDSToastManager.instance().dismiss();
              // Closes a sign-in dialog that may already be showing before the TDS session check
              // runs.
              tryDismissLoginDialog();
              checkTDSUserAuthenticateStatus(tempUser, new Callback<Boolean>() {
                @Override
                public void onCallback(Boolean aBoolean, XDGError xdgError) {
                  if (aBoolean) {
                    // The `true` argument makes `onLoginSuccess` show the success toast on this
                    // path.
                    onLoginSuccess(tempUser, internalCallback, true);
                  } else {
                    internalCallback.onCallback(null, xdgError);
                  }
                }
              });
            }
          },
          new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
              TDSToastManager.instance().dismiss();
              CheckNetworkManager.getInstance().checkNetwork();
              // Only an XDGError clears both token stores, reports a status change and reopens the
              // sign-in dialog. Any other throwable reaches the caller as code 9999.
              if (throwable instanceof XDGError) {
                XDGError error = (XDGError) throwable;
                TDSLogger.e(NetworkStatusHelper.isNetworkAvailable(mWeakRefActivity.get())
                    ? error.getMessage() : "Network error. Failed to log in");
                // Reports the same status code that `logout` sends, so listeners see the failed
                // cached login as a sign-out.
                getUserStatusChangeCallback().userStatusChange(36865, "");
                GlobalUserStore.INSTANCE.clearToken();
                TDSXDGAuthorizationComponent.INSTANCE.clearToken();
                TDSToastManager.instance()
                    .showShortMessage(mWeakRefActivity.get(),
                        error.getMessage());
                // The reopened dialog reuses `internalCallback`, so the user's eventual manual
                // sign-in still goes through the same wrapper.
                showLoginDialog(config, internalCallback);
              } else {
                internalCallback.onCallback(null, new XDGError(9999, throwable.getMessage(), throwable.getMessage()));
              }
            }
          }
      );
    } else {
      // 无缓存，则弹出登录弹窗
      showLoginDialog(config, internalCallback);
    }
  }

  @Override
  public void loginByType(LoginEntryType type, Callback<XDGUser> callback) {
    // The login type name is recorded before the init check, so even a rejected call carries its
    // type for logging.
    CloudLogHelper.tempLoginType = type.getName();
    LoginLogger.getInstance().loginStart();
    if (!initialized) {
      if (callback != null) {
        callback.onCallback(null, new XDGError(9999, "not initialize", "not initialize"));
      }
      LoginLogger.getInstance().loginFailed("not initialize");
      return;
    }
    // Only the DEFAULT type counts as a default login, so only that path checks the login-type
    // token and refreshes third-party tokens on success.
    Callback<XDGUser> internalCallback = generateInternalLoginCallback(type == LoginEntryType.DEFAULT, callback);
    // The presenter is reset and given its callback before `login(type)` runs further down, so a
    // non-default result always reaches this handler.
    mLoginPresenter.resetLoginStatus();
    mLoginPresenter.setLoginCallback(new CallbackStub<XDGUser>() {
      @Override
      public void onCallback(XDGUser xdgUser, XDGError xdgError) {
        TDSToastManager.instance().dismiss();
        if (xdgError != null) {
          // A COMMON_ERROR result shows a network toast to the user; any other error is only
          // logged, with a generic message when the device is offline.
          if (xdgError.getCode() == AbstractSubscriber.COMMON_ERROR) {
            TDSToastManager.instance()
                .showShortMessage(mWeakRefActivity.get(),
                    Res.getStringValue(mWeakRefActivity.get(), "tds_network_error_login"));
          } else {
            TDSLogger.e(NetworkStatusHelper.isNetworkAvailable(mWeakRefActivity.get()) ? xdgError.getMessage() : "Network error. Failed to login");
          }
          CheckNetworkManager.getInstance().checkNetwork();
          internalCallback.onCallback(null, xdgError);
        } else {
          // Passes `false`, so no success toast is shown for logins made by type.
          onLoginSuccess(xdgUser, internalCallback, false);
        }
      }
    });
    if (type == LoginEntryType.DEFAULT) {
      // 默认登录方式
      Observable<XDGUser> xdUserObservable = readLocalUserCache();
      if (xdUserObservable != null) {
        // 本地有user缓存，后台刷新用户信息
        fetchUserInfoInBackground();
      } else {
        // access token 有效时拉取用户信息
        xdUserObservable = getUserInfoWhenAccessTokenValid();
      }
      if (xdUserObservable != null) {
        xdUserObservable.subscribe(
            new Action1<XDGUser>() {
              @Override
              public void call(XDGUser tempUser) {
                TDSToastManager.instance().dismiss();
                // 如果缓存登录成功,检测TDS这边account用户
                checkTDSUserAuthenticateStatus(tempUser, new Callback<Boolean>() {
                  @Override
                  public void onCallback(Boolean aBoolean, XDGError xdgError) {
                    if (aBoolean) {
                      // Unlike `login`, a cached login here shows no success toast.
                      onLoginSuccess(tempUser, internalCallback, false);
                    } else {
                      internalCallback.onCallback(null, xdgError);
                    }
                  }
                });

              }
            },
            new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                TDSToastManager.instance().dismiss();
                CheckNetworkManager.getInstance().checkNetwork();
                // Unlike `login`, no sign-in dialog is reopened here: an XDGError also clears both
                // token stores and reports the status change, but every throwable ends as code
                // 9999 carrying its message.
                if (throwable instanceof XDGError) {
                  XDGError error = (XDGError) throwable;
                  TDSLogger.e(NetworkStatusHelper.isNetworkAvailable(mWeakRefActivity.get())
                      ? error.getMessage() : "Network error. Failed to login");
                  getUserStatusChangeCallback().userStatusChange(36865, "");
                  GlobalUserStore.INSTANCE.clearToken();
                  TDSXDGAuthorizationComponent.INSTANCE.clearToken();
                }
                internalCallback.onCallback(null, new XDGError(9999, throwable.getMessage(), throwable.getMessage()));
              }
            }
        );
      } else {
        // A DEFAULT login with no cached user and no access token fails with 9999 instead of
        // showing a dialog.
        internalCallback.onCallback(null, new XDGError(9999, "user token is empty", "user token is empty"));
      }
    } else {
      if (mLoginPresenter != null) {
        mLoginPresenter.login(type);
      }
    }
  }

  /**
   * Wraps the caller's callback so every login path logs the outcome the same way and turns an
   * inactive-token default login into a failure.
   */
  private Callback<XDGUser> generateInternalLoginCallback(final boolean isDefaultLogin, final Callback<XDGUser> tempCallback) {
    return new Callback<XDGUser>() {
      @Override
      public void onCallback(XDGUser xdgUser, XDGError xdgError) {
        boolean logLoginSuccessEvent = true;
        try {
          // Probes whether the TDSUser class can be loaded; if it cannot, neither the success nor
          // the failure event is logged, but the caller is still called back.
          Class.forName(TDSUser.class.getName());
        } catch (Throwable e) {
          TDSLogger.w(e.getMessage());
          logLoginSuccessEvent = false;
        }
        if (xdgUser != null && xdgError == null) {
          // For a default login the user's stored login type must still have an active token. For
          // example, a cached user whose type token has lapsed becomes a null user with error 4098
          // and drops into the failure branch below.
          if (!isDefaultLogin
              || isTokenActiveWithType(
              LoginEntriesHelper.getLoginEntryTypeByType(xdgUser.getLoginType()))) {
            //检测是否有未上送的支付退单
            try {
              // The payment module is reached only through reflection. If it is absent, the
              // ClassNotFoundException is logged and login still succeeds.
              Class<?> clazz = Class.forName("com.xd.intl.payment.IscXDPaymentService");
              IscServiceManager.register(clazz);
              IscServiceManager.service("XDPayment").method("checkIncompleteTransaction4Upload").call();
              TDSLogger.i("checkIncompleteTransaction4Upload call success");
            } catch (ClassNotFoundException | IscException e) {
              TDSLogger.e("checkIncompleteTransaction4Upload call failed: " + e.getMessage());
            }
            if (logLoginSuccessEvent) {
              // TDSUser 可用时记录登录成功
              LoginLogger.getInstance().loginSuccess();
            }
            if (isDefaultLogin) {
              // Third-party tokens are refreshed only for default logins, which reuse a stored
              // session.
              XDLoginTokenManager.updateThirdPlatformToken();
            }
            // 记录上次读取的协议开关
            XDGSDK.setCurrentUserPushServiceEnable(
                LocalCacheManager.isCurrentAgreementPushServiceEnable());
            if (tempCallback != null) {
              tempCallback.onCallback(xdgUser, null);
            }
            // Returning here keeps a successful login from also reaching the failure logging
            // below.
            return;
          } else {
            // 默认登录时 token已过期
            xdgUser = null;
            xdgError = new XDGError(4098, "token is expired",
                "Token of user's login type is no longer active.");
          }
        }
        // This default message is used when both the user and the error are null.
        String errorMsg = "unknown login error";
        if (xdgError != null) {
          errorMsg = xdgError.getDetailDebugMsg();
          // 风控相关错误码需要统计
          int errorCode = xdgError.getCode();
          // These risk-control codes log an extra risk event and still fall through to the normal
          // failure log.
          if (errorCode == 40101
              || errorCode == 40107
              || errorCode == 40108
              || errorCode == 40109
              || errorCode == 42900) {
            LoginLogger.getInstance().loginRiskSuccess(errorMsg);
          }
        }
        if (logLoginSuccessEvent) {
          // TDSUser 可用时记录登录失败
          LoginLogger.getInstance().loginFailed(errorMsg);
        }
        if (tempCallback != null) {
          // After an expired-token conversion, the caller receives a null user and the 4098 error
          // built above.
          tempCallback.onCallback(xdgUser, xdgError);
        }
      }
    };
  }

  @Override
  public void logout() {
    // Both token stores are cleared before the TDSUser logout, so a failure in `TDSUser.logOut`
    // cannot leave XD tokens behind.
    GlobalUserStore.INSTANCE.logout();
    TDSXDGAuthorizationComponent.INSTANCE.clearToken();
    try {
      // Catches Throwable, so a failure here, including the TDSUser class not loading, is only
      // logged and the toast and status callback still run.
      TDSUser.logOut();
    } catch (Throwable e) {
      TDSLogger.e(e.getMessage());
    }

    TDSToastManager.instance().showShortMessage(mWeakRefActivity.get(),
        Res.getStringValue(mWeakRefActivity.get(), "tds_logout"));

    // 返回登出回调
    getUserStatusChangeCallback().userStatusChange(36865, "");
  }

  @Override
  public void openUserCenter() {
    // Needs a live activity from `init`; the fragment is shown with its own tag.
    AccountSafeFragment.newInstance().show(mWeakRefActivity.get().getFragmentManager(), AccountSafeFragment.TAG);
  }

  @Override
  public void addUserStatusChangeCallback(XDGUserStatusChangeCallback callback) {
    // Replaces any earlier listener; only one is held at a time.
    mUserStatusCallback = callback;
  }

  @Override
  public XDGUserStatusChangeCallback getUserStatusChangeCallback() {
    // When no listener is set, a new logging-only listener is created on each call, so status
    // changes are never sent to a null callback.
    return mUserStatusCallback == null ? new XDGUserStatusChangeCallback() {
      @Override
      public void userStatusChange(int userStatusChange, String message) {
        TDSLogger.i("code:" +
            userStatusChange);
      }
    } : mUserStatusCallback;
  }

  @Override
  public void getUser(final Callback<XDGUser> callback) {
    // Reads only the local cache and makes no network call; `callback` is invoked directly, so it
    // must not be null.
    Observable<XDGUser> xdUserObservable = readLocalUserCache();
    if (xdUserObservable != null) {
      xdUserObservable.subscribe(new AbstractSubscriber<XDGUser>(
              new Callback<XDGUser>() {
                @Override
                public void onCallback(XDGUser xdgUser, XDGError xdgError) {
                  if (xdgUser != null && xdgError == null) {
                    callback.onCallback(xdgUser, null);
                  } else {
                    // A null user without an error is still reported as an error, code 9999.
                    callback.onCallback(null, xdgError == null ? new XDGError(9999, "current user is null") : xdgError);
                  }
                }
              }
      ));
    } else {
      // With no cached user, the same 36865 code is reported that `logout` sends.
      callback.onCallback(null, new XDGError(36865, "User has logged out"));
    }
  }

  @Override
  public void accountCancellation() {
    XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
    // A missing config or a non-HTTP(S) logout URL only logs and returns; no dialog is shown and
    // there is no callback.
    if (xdConfig == null) {
      TDSLogger.e("xd config is null, error open accountCancellation!");
      return;
    }
    String url = xdConfig.logoutUrl;
    if (!URLUtil.isHttpsUrl(url) && !URLUtil.isHttpUrl(url)) {
      TDSLogger.e("incorrect logout url，please check");
      return;
    }
    Uri uri = null;
    try {
      uri = Uri.parse(url);
    } catch (Exception e) {
      TDSLogger.w(e.getMessage());
    }
    // `Uri.parse` failures are logged and end the method silently.
    if (uri == null) {
      return;
    }
    Map<String, String> params = new HashMap<>();
    XDGUser xdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
    // `kid` and `mac_key` are added only when a user with an access token is cached; the other
    // parameters are always sent.
    if (xdgUser != null) {
      XDAccessToken token = xdgUser.getAccessToken();
      if (token != null) {
        params.put("kid", token.getKid());
        params.put("mac_key", token.getMacKey());
      }
    }
    params.put("source", "game");
    // Sends "1" when the region type is CN and "0" otherwise.
    params.put("cn", XDConfigManager.getInstance().isRegionTypeCN() ? "1" : "0");
    params.put("sdk_lang", Res.INSTANCE.getLang());
    params.put("version", SkynetInitiator.SDK_VERSION_NAME);
    params.put("client_id", xdConfig.clientId);
    String countryCode = EnvHelper.getTargetCountryOrRegion();
    // `country_code` is omitted when the target country or region is empty.
    if (!TextUtils.isEmpty(countryCode)) {
      params.put("country_code", countryCode);
    }
    uri = HttpUtils.buildUri(uri, params);
    if (EnvHelper.isLogDebuggable()) {
      // The full URL, query included, is logged only when debug logging is on.
      TDSLogger.d("accountCancellation load web url: " + uri.toString());
    }
    AccountCancellationDialogFragment.newInstance(uri.toString())
            .show(mWeakRefActivity.get().getFragmentManager(), "AccountCancellationDialogFragment");
  }

  @Override
  public void bindByType(LoginEntryType loginEntryType, final XDGBindResultCallback callback) {
    // Guards run in a fixed order: init, DEFAULT type, GUEST type, network, signed-in user. Each
    // failure calls the callback if there is one, logs, and returns before any sign-in starts.
    if (!initialized) {
      if (callback != null) {
        callback.onBindResult(false, new XDGError(9999, "not initialize", "not initialize"));
      }
      TDSLogger.e("not initialize");
      return;
    }
    if (loginEntryType == LoginEntryType.DEFAULT) {
      if (callback != null) {
        callback.onBindResult(false, new XDGError(9999, "can't bind Default type.", "can't bind Default type."));
      }
      TDSLogger.e("can't bind Default type.");
      return;
    }
    if (loginEntryType == LoginEntryType.GUEST) {
      if (callback != null) {
        callback.onBindResult(false, new XDGError(9999, "Guest is not supported to bind.", "Guest is not supported to bind."));
      }
      TDSLogger.e("Guest is not supported to bind.");
      return;
    }
    if (!NetworkStatusHelper.isNetworkAvailable(mWeakRefActivity.get())) {
      String networkErrorTips = Res.getStringValue(mWeakRefActivity.get(), "tds_network_error_safe_retry");
      if (callback != null) {
        // Offline is reported as 4100 with a localized retry message; a missing user is reported
        // as 4098.
        callback.onBindResult(false, new XDGError(4100, networkErrorTips, networkErrorTips));
      }
      TDSLogger.e(networkErrorTips);
      return;
    }
    if (GlobalUserStore.INSTANCE.getCurrentXDUser() == null) {
      if (callback != null) {
        callback.onBindResult(false, new XDGError(4098, "Please Login First.", "Please Login First."));
      }
      TDSLogger.e("Please Login First.");
      return;
    }
    // 防止快速重复调用
    if (CheckClickHelper.isFastDoubleClick()) {
      TDSLogger.w("don't need call it quickly!");
      return;
    }
    // Runs the third-party sign-in for this type; a success hands its token to
    // `requestBindByToken`, while a failure becomes 4098 and a cancel becomes 4099.
    TDSXDGAuthorizationComponent.INSTANCE.with(mWeakRefActivity.get())
            .signIn(loginEntryType, new AuthorizationSaveThirdTokenStub() {
              @Override
              public void signInStart() {
                // The loading indicator opened here is closed in each of the three outcome methods
                // below.
                TDSToastManager.instance().showLoading(mWeakRefActivity.get());
              }

              @Override
              public void signInSuccess(LoginEntryType loginType, SignInToken signInToken) {
                TDSToastManager.instance().dismiss();
                requestBindByToken(signInToken, callback);
              }

              @Override
              public void signInFailed(LoginEntryType loginType, String message) {
                TDSToastManager.instance().dismiss();
                if (callback != null) {
                  callback.onBindResult(false, new XDGError(4098, message, message));
                }
                if (EnvHelper.isLogDebuggable()) {
                  TDSLogger.e("bindByType failed: " + message);
                }
              }

              @Override
              public void signInCancel(LoginEntryType loginType) {
                TDSToastManager.instance().dismiss();
                if (callback != null) {
                  callback.onBindResult(false, new XDGError(4099,
                          Res.getStringValue(LifeUtil.getApp(), "tds_cancel_bind")));
                }
                if (EnvHelper.isLogDebuggable()) {
                  TDSLogger.i("bindByType cancel by user");
                }
              }
            });
  }

  @Override
  public boolean isTokenActiveWithType(LoginEntryType loginEntryType) {
    // Delegates to the token manager; the login wrapper also uses it to check default logins.
    return XDLoginTokenManager.isTokenActiveWithType(loginEntryType);
  }

  /**
   * Sends the sign-in token to the bind endpoint off the main thread and reports the result on it;
   * a null token fails at once with 4098.
   */
  private void requestBindByToken(final SignInToken signInToken, final XDGBindResultCallback callback) {
    if (signInToken == null) {
      if (callback != null) {
        callback.onBindResult(false, new XDGError(4098, "bind error: token is empty", "bind error: token is empty"));
      }
      return;
    }
    TDSGlobalAccountComponent.INSTANCE.bind(signInToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new AbstractSubscriber<BindStatusBean>(new CallbackStub<BindStatusBean>() {
              @Override
              public void onStart() {
                super.onStart();
                TDSToastManager.instance().showLoading(mWeakRefActivity.get());
              }

              @Override
              public void onCallback(BindStatusBean bindStatusBean, XDGError xdgError) {
                TDSToastManager.instance().dismiss();
                if (callback != null) {
                  if (bindStatusBean != null && xdgError == null) {
                    // A response whose status is false becomes a 4098 error built from the
                    // localized format with the login type name.
                    if (bindStatusBean.isStatus()) {
                      XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
                      if (user != null) {
                        List<String> boundAccountList = user.getBoundAccounts();
                        // The cached user's bound list is updated only when it is non-null and
                        // non-empty; otherwise the user is not changed even though the bind
                        // succeeded.
                        if (boundAccountList != null && boundAccountList.size() > 0) {
                          String loginName = LoginEntriesHelper.getLoginEntryTypeByType(signInToken.getLoginType()).getName();
                          boolean containType = false;
                          for (String boundType : boundAccountList) {
                            // The match ignores case. For example, with loginName "Xyz" and a
                            // bound list of ["xyz"] nothing is added; with ["abc"], "xyz" is
                            // appended and the user is saved.
                            if (boundType != null && boundType.equalsIgnoreCase(loginName)) {
                              containType = true;
                              break;
                            }
                          }
                          if (!containType) {
                            boundAccountList.add(loginName.toLowerCase());
                            GlobalUserStore.INSTANCE.saveXDUser(user);
                          }
                        }
                      }
                      callback.onBindResult(true, null);
                    } else {
                      callback.onBindResult(false, new XDGError(4098,
                              Res.getStringValue(LifeUtil.getApp(), "tds_bind_error_reason_format", LoginEntriesHelper.getLoginEntryTypeByType(signInToken.getLoginType()).getName())));
                    }
                  } else {
                    // A null response with no error counts as 4100 with the retry message when
                    // offline, and as 4098 "response is null" otherwise.
                    if (xdgError == null) {
                      String tips;
                      int code;
                      if (!NetworkStatusHelper.isNetworkAvailable(LifeUtil.getApp())) {
                        tips = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry");
                        code = 4100;
                      } else {
                        tips = "response is null";
                        code = 4098;
                      }
                      xdgError = new XDGError(code, tips, tips);
                    }
                    callback.onBindResult(false, xdgError);
                  }
                } else {
                  // Without a callback, the result is only logged, and only as a failure.
                  TDSLogger.e("XDGBindResultCallback is null and bind failed: " + (xdgError == null ? "" : xdgError.getDetailDebugMsg()));
                }
              }
            }));
  }

  /**
   * Returns null when no user is cached or when reading the store throws; the exception is
   * swallowed, so callers treat a read failure as "no cache".
   */
  private Observable<XDGUser> readLocalUserCache() {
    Observable<XDGUser> tempObservable = null;
    try {
      XDGUser xdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
      if (xdgUser != null) {
        tempObservable = Observable.just(xdgUser);
      }
    } catch (Exception ignore) {
    }
    return tempObservable;
  }

  /**
   * Returns null when there is no access token; the token is only checked here, the user fetch
   * runs on subscription.
   */
  private Observable<XDGUser> getUserInfoWhenAccessTokenValid() {
    if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
      return TDSGlobalAccountComponent.INSTANCE.getUserInfo()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
    }
    return null;
  }

  /**
   * Fire-and-forget refresh that runs while the cached user is already being used; its result
   * never reaches the login callback.
   */
  private void fetchUserInfoInBackground() {
    if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
      TDSGlobalAccountComponent.INSTANCE.getUserInfo()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new AbstractSubscriber<XDGUser>(new Callback<XDGUser>() {
                @Override
                public void onCallback(XDGUser xdgUser, XDGError xdgError) {
                  TDSLogger.i("fetchUserInfoInBackground result: " +
                          (xdgUser == null ? "null" : xdgUser.toString()) +
                          ", xdgError: " +
                          (xdgError == null ? "no error" : xdgError.getMessage()));
                  // An error code other than 200 or COMMON_ERROR clears the GlobalUserStore token,
                  // so the next login finds no token. The cached user and the authorization
                  // component's token are not touched here.
                  if (xdgError != null && (xdgError.getCode() != 200
                          && xdgError.getCode() != AbstractSubscriber.COMMON_ERROR)) {
                    // some other error happen, clear local
                    GlobalUserStore.INSTANCE.clearToken();
                  }
                }
              }));
    }
  }

  private void showLoginDialog(LoginEntriesConfig config, Callback<XDGUser> callback) {
    // The dialog's errors are handled as in `loginByType`, then forwarded unchanged. A success
    // goes through `onLoginSuccess` with the toast.
    AccountSignInFragment.newInstance(config, new CallbackStub<XDGUser>() {
      @Override
      public void onCallback(XDGUser xdgUser, XDGError xdgError) {
        TDSToastManager.instance().dismiss();
        if (xdgError != null) {
          if (xdgError.getCode() == AbstractSubscriber.COMMON_ERROR) {
            TDSToastManager.instance()
                    .showShortMessage(mWeakRefActivity.get(),
                            Res.getStringValue(mWeakRefActivity.get(), "tds_network_error_login"));
          } else {
            TDSLogger.e(NetworkStatusHelper.isNetworkAvailable(mWeakRefActivity.get()) ? xdgError.getMessage() : "Network error. Failed to login");
          }
          CheckNetworkManager.getInstance().checkNetwork();
          callback.onCallback(null, xdgError);
        } else {
          onLoginSuccess(xdgUser, callback, true);
        }
      }
    }).show(mWeakRefActivity.get().getFragmentManager(), AccountSignInFragment.TAG);
  }

  /**
   * Closes the sign-in dialog only if it is attached. Any exception, such as a null activity, is
   * logged and ignored.
   */
  private void tryDismissLoginDialog() {
    try {
      AccountSignInFragment loginDialog = (AccountSignInFragment) mWeakRefActivity.get()
              .getFragmentManager()
              .findFragmentByTag(
                      AccountSignInFragment.TAG);
      if (loginDialog != null && loginDialog.isAdded()) {
        loginDialog.dismissSignIn();
      }
    } catch (Exception e) {
      TDSLogger.e(e.getMessage());
    }
  }

  /**
   * Reports true when a TDSUser session matches the XD user. It passes at once if the current
   * TDSUser's object id equals the XD user id; otherwise it asks the server for a session token
   * and builds a TDSUser from it. Any throwable before the request, from `getCurrentUser` for
   * example, also counts as passing.
   */
  private void checkTDSUserAuthenticateStatus(final XDGUser xdgUser, final Callback<Boolean> callback) {
    try {
      TDSUser user = TDSUser.getCurrentUser();
      // 当前 TDSUser 与 XD 用户一致则直接通过
      if (user != null && TextUtils.equals(user.getObjectId(), xdgUser.getId())) {
        callback.onCallback(true, null);
      } else {
        TDSGlobalAccountComponent.INSTANCE.connectTDSServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<TapSessionToken>(new CallbackStub<TapSessionToken>() {
                  @Override
                  public void onStart() {
                    super.onStart();
                    // The loading indicator opened here is dismissed on each exit: the error
                    // branch, the `finally` block, and the empty-token branch.
                    TDSToastManager.instance().showLoading(mWeakRefActivity.get());
                  }

                  @Override
                  public void onCallback(TapSessionToken tapSessionToken, XDGError xdGError) {
                    if (xdGError != null) {
                      TDSToastManager.instance().dismiss();
                      callback.onCallback(false, xdGError);
                      return;
                    }
                    // A null or empty session token skips to the 9999 "fetch tap session token
                    // error" result below.
                    if (tapSessionToken != null && !TextUtils.isEmpty(tapSessionToken.sessionToken)) {
                      try {
                        TDSUser tdsUser = TDSUser.createWithSessionToken(TDSUser.class, xdgUser.getId(), tapSessionToken.sessionToken);
                        if (tdsUser != null) {
                          callback.onCallback(true, null);
                        } else {
                          callback.onCallback(false, new XDGError(AbstractSubscriber.COMMON_ERROR, "login failed while create TDSUser"));
                        }
                      } catch (Throwable e) {
                        try {
                          // Only an LCException, or a null user from `createWithSessionToken`,
                          // fails the check with COMMON_ERROR; any other throwable is logged and
                          // the login passes.
                          if (e instanceof LCException) {
                            callback.onCallback(false, new XDGError(AbstractSubscriber.COMMON_ERROR, "login failed while create TDSUser"));
                            return;
                          }
                        } catch (Throwable inner) {
                          inner.printStackTrace();
                          TDSLogger.e(inner.getMessage());
                        }
                        // 其他异常不阻断登录
                        e.printStackTrace();
                        TDSLogger.e(e.getMessage());
                        callback.onCallback(true, null);
                      } finally {
                        TDSToastManager.instance().dismiss();
                      }
                      return;
                    }
                    TDSToastManager.instance().dismiss();
                    callback.onCallback(false, new XDGError(9999, "fetch tap session token error"));
                  }
                }));
      }
    } catch (Throwable e) {
      e.printStackTrace();
      TDSLogger.e(e.getMessage());
      // Any error before or while subscribing is treated as passing, so a fault in the TDS step
      // does not block the XD login.
      callback.onCallback(true, null);
    }
  }

  private void onLoginSuccess(XDGUser xdgUser, final Callback<XDGUser> callback, boolean withToast) {
    // The network check runs even when there is no callback; the toast appears only with both a
    // callback and `withToast`. `login` and the sign-in dialog pass true, `loginByType` passes
    // false.
    CheckNetworkManager.getInstance().checkNetwork();
    if (callback != null) {
      if (withToast) {
        TDSToastManager.instance()
                .showShortMessage(mWeakRefActivity.get(), Res.getStringValue(mWeakRefActivity.get(), "tds_login_success"));
      }
      callback.onCallback(xdgUser, null);
    }
  }

}
