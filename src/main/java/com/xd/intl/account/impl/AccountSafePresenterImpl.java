/*
 * Drives the account-safety screen: it shows the signed-in account, lists the configured bind
 * entries with their bound state, and binds, unbinds or deletes a guest account on user action.
 * load and the result callbacks call the view directly, so attachView must come first;
 * unAttachView nulls the activity and the view. Server calls are subscribed on the io scheduler
 * and observed on the Android main thread, where results update the view or show toasts. Binding
 * first runs a third-party sign-in through the authorization component and then sends the new
 * token to the account component.
 */
package com.xd.intl.account.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscription;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.bean.BindItemBean;
import com.xd.intl.account.bean.BindStatusBean;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.ArrayList;
import java.util.List;

public class AccountSafePresenterImpl implements AccountContract.AccountSafePresenter {

  /**
   * Used for loading indicators, toasts, string resources and the network check; it is null after
   * unAttachView.
   */
  private Activity mActivity;

  private AccountContract.AccountSafeView mView;

  private TDSGlobalAccountComponent mAccount;

  private TDSXDGAuthorizationComponent mAuthorization;

  /**
   * Latest bind-list load, kept only so that unAttachView can cancel it.
   */
  private Subscription mLoadSubscription;

  /**
   * Both components are shared singletons, so tokens stored by a sign-in are visible to later
   * loads and to other screens.
   */
  public AccountSafePresenterImpl(Activity mActivity) {
    this.mActivity = mActivity;
    this.mAccount = TDSGlobalAccountComponent.INSTANCE;
    this.mAuthorization = TDSXDGAuthorizationComponent.INSTANCE;
  }

  @Override
  public void attachView(AccountContract.AccountSafeView view) {
    this.mView = view;
  }

  @Override
  public void unAttachView() {
    // A bind list load still running is cancelled and its loading indicator closed; other
    // callbacks arriving after detach see null activity and view.
    if (mLoadSubscription != null && !mLoadSubscription.isUnsubscribed()) {
      mLoadSubscription.unsubscribe();
      TDSToastManager.instance().dismiss();
    }
    this.mActivity = null;
    this.mView = null;
  }

  /**
   * Shows the current account at once, then fetches the server's bound list and maps it to one row
   * per configured bind entry.
   */
  @Override
  public void load() {
    XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
    final SignInToken currentToken = mAuthorization.getCurrentThirdToken();
    // Without both a current user and a current third-party token, nothing is fetched and the view
    // is sent back to sign-in.
    if (user != null && currentToken != null) {
      final List configList = XDConfigManager.getInstance()
          .getXdConfig().bindEntriesConfig;
      // The delete option is offered only when the current login is a guest login and the guest
      // bind configuration allows deleting the account.
      mView.showCurrentAccountInfo(
          LoginEntriesHelper.getLoginEntryTypeByType(currentToken.getLoginType()).getName(),
          String.valueOf(user.getId()),
          (currentToken.getLoginType() == LoginEntryType.GUEST.getType())
              && LoginEntriesHelper.isGuestConfigurationCanDeleteAccount(configList));
      // The flatMap turns the server's bound list into beans. The subscription is stored so that a
      // detach can cancel it.
      mLoadSubscription = mAccount.getBindAccountStatus().subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<List<BindItemBean>, Observable<List<AccountBindBean>>>() {
        @Override
        public Observable<List<AccountBindBean>> call(List<BindItemBean> bindingAccountList) {
          List<AccountBindBean> accountBindBeanList = new ArrayList<>();
          // A null or empty server list gives an empty bean list, and this still reaches
          // showBindAccount rather than showError. Example: server names ["Google"] with
          // bindEntryList ["Guest","Google","TapTap"] gives Guest skipped, Google bound and TapTap
          // unbound.
          if (bindingAccountList != null && bindingAccountList.size() > 0) {
            List<String> bindingList = new ArrayList<>(bindingAccountList.size());
            for (BindItemBean bindItemBean : bindingAccountList) {
              // Names are lower-cased here and entries are lower-cased at the contains check,
              // which makes the match case-insensitive.
              bindingList.add(bindItemBean.loginName.toLowerCase());
            }
            List<String> bindEntryList = XDConfigManager.getInstance().getXdConfig().bindEntryList;
            if (bindEntryList != null && bindEntryList.size() > 0) {
              LoginEntryType type;
              for (String entry : bindEntryList) {
                // Guest is never listed as a bindable row; removing a guest account goes through
                // deleteAccount instead.
                if (LoginEntryType.GUEST.getName().equalsIgnoreCase(entry)) {
                  continue;
                }
                // If resolving an entry name or building its bean throws IllegalArgumentException,
                // that entry is logged and skipped, and the remaining entries are still listed.
                try {
                  type = LoginEntriesHelper
                      .getLoginEntryTypeByName(entry);
                  // The token is whatever the authorization component holds for that type code,
                  // and the config is looked up by the entry name.
                  accountBindBeanList.add(new AccountBindBean(
                      mAuthorization.getToken(type.getType()), type,
                      bindingList.contains(entry.toLowerCase()),
                      LoginEntriesHelper.getLoginEntryConfig(entry, configList)));
                } catch (IllegalArgumentException illegalArgumentException) {
                  TDSLogger.e(illegalArgumentException.getMessage());
                }
              }
            }
          }
          return Observable.just(accountBindBeanList);
        }
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new AbstractSubscriber<>(new CallbackStub<List<AccountBindBean>>() {
            @Override
            public void onStart() {
              TDSToastManager.instance().showLoading(mActivity);
            }

            @Override
            public void onCallback(List<AccountBindBean> accountBindBeenList,
                                   XDGError exception) {
              TDSToastManager.instance().dismiss();
              // A null list is treated as a load failure and shows the retry message instead of
              // rows.
              if (accountBindBeenList != null) {
                mView.showBindAccount(accountBindBeenList);
              } else {

                mView.showError(Res.getStringValue(mActivity,
                    "tds_loading_error_retry"));
              }
            }
          }));
    } else {
      mView.returnSignIn();
    }
  }

  /**
   * Acts as a toggle: bound rows are unbound, and unbound rows start a third-party sign-in that
   * leads to bind.
   */
  @Override
  public void handlerBindAccount(AccountBindBean accountBindBean) {
    if (accountBindBean.isBind()) {
      unbind(accountBindBean);
    } else {
      signIn(accountBindBean);
    }
  }

  /**
   * Deleting a guest account is an unbind of the GUEST entry. On success it reports the same
   * status code as an ordinary unbind, with the guest name, then logs out and returns to sign-in.
   */
  @Override
  public void deleteAccount() {
    mAccount.unBind(LoginEntryType.GUEST).observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new AbstractSubscriber<>(new CallbackStub<BindStatusBean>() {
          @Override
          public void onStart() {
            super.onStart();
            TDSToastManager.instance().showLoading(mActivity);
          }

          @Override
          public void onCallback(BindStatusBean bindStatusBean,
                                 XDGError xdgError) {
            TDSToastManager.instance().dismiss();
            if (bindStatusBean != null && bindStatusBean.isStatus()) {
              XDGAccount.getUserStatusChangeCallback()
                  .userStatusChange(4098, LoginEntryType.GUEST.getName());

              XDGAccount.logout();
              TDSToastManager.instance().showShortMessage(mActivity,
                  Res.getStringValue(mActivity,
                      "tds_unbind_guest_return"));
              mView.returnSignIn();
            } else {
              String error;
              // The server's error message is preferred and the generic unbind error is used
              // otherwise. When the device is offline, either one is replaced by the network retry
              // text.
              if (xdgError != null) {
                error = xdgError.getMessage();
              } else {
                error = Res.getStringValue(mActivity,
                    "tds_unbind_error");
              }
              mView.showToast(NetworkStatusHelper.isNetworkAvailable(mActivity) ? error :
                  Res.getStringValue(mActivity,
                      "tds_network_error_safe_retry"));
            }
          }
        }));
  }

  private void unbind(final AccountBindBean accountBindBean) {
    String type = "";
    // The upper-cased entry name (for example "GOOGLE") is reported to the status-change callback;
    // if reading it throws, an empty string is reported instead.
    try {
      type = accountBindBean.getLoginEntryType().getName().toUpperCase();
    } catch (Exception exception) {
      TDSLogger.e(exception.getMessage());
    }
    // Copied into a final local so that the anonymous callback can capture it.
    final String targetBindType = type;
    mAccount.unBind(accountBindBean.getLoginEntryType())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(
            new AbstractSubscriber<>(new CallbackStub<BindStatusBean>() {
              @Override
              public void onCallback(BindStatusBean bindStatusBean,
                                     XDGError xdgError) {
                TDSToastManager.instance().dismiss();
                if (bindStatusBean != null && bindStatusBean.isStatus()) {
                  XDGAccount.getUserStatusChangeCallback()
                      .userStatusChange(4098, targetBindType);
                  // Unbinding the login type the user is currently signed in with ends the
                  // session: the user is logged out and sent to sign-in instead of having the row
                  // updated.
                  if (accountBindBean.getLoginEntryType()
                      .getType() == mAuthorization.getCurrentThirdToken()
                      .getLoginType()) {
                    mView.showToast(Res.getStringValue(mActivity,
                        "tds_unbind_success_return_sign"));
                    XDGAccount.logout();
                    mView.returnSignIn();
                  } else {
                    // Otherwise the row is marked unbound and the stored token for that type is
                    // cleared, so a later bind needs a fresh sign-in; only that row is refreshed
                    // in the view.
                    accountBindBean.setBind(false);
                    mAuthorization
                        .clearToken(accountBindBean.getLoginEntryType());
                    mView.updateBindAccountStatus(accountBindBean);
                    mView.showToast(Res.getStringValue(mActivity,
                        "tds_unbind_success"));
                  }
                } else {
                  String error;
                  if (xdgError != null) {
                    error = xdgError.getMessage();
                  }else{
                    error = Res.getStringValue(mActivity,
                            "tds_unbind_error");
                  }
                  // Failure here is shown through the toast manager, not through the view's
                  // showToast as in deleteAccount.
                  TDSToastManager.instance().showShortMessage(mActivity,
                      NetworkStatusHelper.isNetworkAvailable(mActivity) ? error :
                          Res.getStringValue(mActivity,
                              "tds_network_error_safe_retry"));
                }
              }

              // The loading indicator appears when the subscription starts, and onCallback
              // dismisses it.
              @Override
              public void onStart() {
                super.onStart();
                TDSToastManager.instance().showLoading(mActivity);
              }
            }));
  }

  /**
   * Sends a token from a just-finished sign-in to the account component. The loading indicator for
   * this call is shown by signIn's success callback.
   */
  private void bind(final AccountBindBean bindBean) {
    mAccount.bind(bindBean.getToken())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new AbstractSubscriber<>(new CallbackStub<BindStatusBean>() {

          @Override
          public void onCallback(BindStatusBean bindStatusBean, final XDGError xdgError) {
            // A non-null bean means the server answered. Success reports a status code with the
            // upper-cased entry name and shows a success toast.
            if (bindStatusBean != null) {
              if (bindStatusBean.isStatus()) {
                XDGAccount.getUserStatusChangeCallback()
                    .userStatusChange(4097, bindBean.getLoginEntryType().getName()
                        .toUpperCase());
                TDSToastManager.instance().showShortMessage(mActivity,
                    Res.getStringValue(mActivity,
                        "tds_bind_success"));
              } else {
                // On a refused bind, the message is posted to the main looper 500 ms later. The
                // server's error text takes priority over the formatted reason that names the
                // entry.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (xdgError != null) {
                      TDSToastManager.instance().showShortMessage(mActivity, xdgError.getMessage());
                      return;
                    }
                    String error = Res.getStringValue(mActivity,
                        "tds_bind_error_reason_format",
                        bindBean.getLoginEntryType().getName());
                    TDSToastManager.instance().showShortMessage(mActivity,
                        error);
                  }
                }, 500);
              }
              // In both outcomes the row's bind flag is set from the server status and the view is
              // updated, so a refused bind leaves the row unbound.
              bindBean.setBind(bindStatusBean.isStatus());
              mView.updateBindAccountStatus(bindBean);
            } else {
              // With no bean, offline devices see the network retry text and online devices see
              // the server error's message.
              TDSToastManager.instance().showShortMessage(mActivity,
                  NetworkStatusHelper.isNetworkAvailable(mActivity) ? xdgError.getMessage() :
                      Res.getStringValue(mActivity,
                          "tds_network_error_safe_retry"));
            }
          }
        }));
  }

  /**
   * Checks the network first, so no third-party sign-in starts while the device is offline.
   */
  private void signIn(final AccountBindBean bindBean) {
    if (!NetworkStatusHelper.isNetworkAvailable(mActivity)) {
      TDSToastManager.instance().showShortMessage(mActivity,
          Res.getStringValue(mActivity,
              "tds_network_error_safe_retry"));
      return;
    }
    // The callback extends the token-saving stub. Failure and cancel call super, so the stored
    // token for that type is cleared; the overridden success callback does not call super and goes
    // straight to bind.
    mAuthorization.with(mActivity).signIn(bindBean.getLoginEntryType(),
        new AuthorizationSaveThirdTokenStub() {
          @Override
          public void signInStart() {

          }

          @Override
          public void signInSuccess(LoginEntryType loginType, SignInToken token) {
            TDSToastManager.instance().showLoading(mActivity);
            // The new bean carries the fresh token, starts unbound and keeps the original row's
            // bind config, so bind can set its flag from the server result.
            bind(new AccountBindBean(token, loginType, false,
                bindBean.getAccountBindConfig()));
          }

          @Override
          public void signInFailed(LoginEntryType loginType, String error) {
            super.signInFailed(loginType, error);
            TDSToastManager.instance().showShortMessage(mActivity,
                Res.getStringValue(mActivity, NetworkStatusHelper.isNetworkAvailable(
                    mActivity) ? "tds_bind_error" :
                    "tds_network_error_safe_retry"));
          }

          @Override
          public void signInCancel(LoginEntryType loginType) {
            super.signInCancel(loginType);
            TDSToastManager.instance().showShortMessage(mActivity,
                Res.getStringValue(mActivity,
                    "tds_cancel_bind"));
          }
        });
  }
}
