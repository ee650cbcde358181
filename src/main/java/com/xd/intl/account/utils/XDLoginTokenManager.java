/*
 * Keeps the signed-in user's Facebook access token fresh and copies it into the LeanCloud-backed
 * TDSUser record. updateThirdPlatformToken is the throttled entry point. It runs only when the
 * TDSUser class loads and an XD user is signed in, and at most once per 24 hours, judged by a
 * timestamp kept in LocalCacheManager. It calls updateThirdPlatformTokenWithCallback to refresh
 * the Facebook token. On success it calls syncTDSUserData when Facebook is among the user's bound
 * accounts and has a config. syncTDSUserData fetches the user from the server, compares its stored
 * Facebook authData with getFBTokenValueMap, and re-associates the data when the token has
 * changed.
 */
package com.xd.intl.account.utils;

import android.text.TextUtils;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.facebook.FacebookException;
import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.sdk.AccessToken;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XDLoginTokenManager {

  /**
   * Nothing is refreshed on the very first call: a zero stored timestamp only records the current
   * time, so the first refresh comes on a later call more than 24 hours on. The stored time moves
   * only inside the refresh callback, so any call that skips the refresh leaves it untouched.
   */
  public static void updateThirdPlatformToken() {
    // 只更新 facebook token，且仅在 TDSUser 可用时进行
    boolean tapUserInstalled = false;
    try {
      // Class.forName throws rather than returning null, so reaching the assignment means the
      // class loaded. A missing class, including a linkage error from the TDSUser.class literal
      // itself, lands in the catch and leaves the flag false.
      if (Class.forName(TDSUser.class.getName()) != null) {
        tapUserInstalled = true;
      }
    } catch (Throwable e) {
      TDSLogger.w(e.getMessage());
    }
    if (!tapUserInstalled) {
      return;
    }
    final XDGUser currentXdgUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
    if (currentXdgUser == null) {
      return;
    }
    long lastTimestamp = LocalCacheManager.getLastUpdateTokenTime();
    final long currentTime = System.currentTimeMillis();
    long diff;
    if (lastTimestamp == 0) {
      LocalCacheManager.setUpdateTokenTime(currentTime);
    } else {
      diff = currentTime - lastTimestamp;
      // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. For example, a last update at
      // 1,000,000 and a current time of 87,500,000 give a diff of 86,500,000, which passes;
      // exactly 24 hours later does not.
      if (diff > 24 * 3600 * 1000) {
        updateThirdPlatformTokenWithCallback(
            new Callback<Boolean>() {
              @Override public void onCallback(Boolean data, XDGError error) {
                // This is written before the result is checked, so a failed refresh also restarts
                // the 24-hour window.
                LocalCacheManager.setUpdateTokenTime(currentTime); // 更新请求时间戳
                // data is unboxed here. The refresh method passes true only together with a null
                // error, and false only together with an error.
                if (data && error == null) {
                  XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
                  if (xdConfig == null) return;
                  List<String> bindAccounts = currentXdgUser.getBoundAccounts();
                  if (bindAccounts == null || bindAccounts.isEmpty()) return;
                  // Bound account names are matched case-insensitively against the entry-type
                  // names. Only Facebook leads to a sync, and it runs once for each matching
                  // entry.
                  for (String account : bindAccounts) {
                    if (LoginEntryType.TAP_TAP.getName().equalsIgnoreCase(account)) {
                      // TapTap 账号不在此处处理
                    } else if (LoginEntryType.FACEBOOK.getName().equalsIgnoreCase(account)) {
                      // facebook 需要跟新TDSUser，将LeanCloud服务中的用户数据更新为当前facebook数据
                      if (xdConfig.facebookConfig != null) {
                        syncTDSUserData();
                      }
                    }
                  }
                }
              }
            });
      }
    }
  }

  /**
   * Returns true for types other than TapTap and Facebook, and also when an SDK check throws,
   * because the catch falls through to the final warning and return true. A TapTap token counts as
   * active when it exists and has a non-empty access_token string.
   */
  public static boolean isTokenActiveWithType(LoginEntryType type) {
    if (type == LoginEntryType.TAP_TAP) {
      try {
        AccessToken tdsAccessToken = AccessToken.getCurrentAccessToken();
        if (tdsAccessToken != null
            && !TextUtils.isEmpty(tdsAccessToken.access_token)) {
          return true;
        }
        return false;
      } catch (Throwable e) {
        e.printStackTrace();
        TDSLogger.e("check TapTap token active error:" + e.getMessage());
      }
    } else if (type == LoginEntryType.FACEBOOK) {
      try {
        // Delegates to the Facebook SDK's own check on the current token.
        return com.facebook.AccessToken.isCurrentAccessTokenActive();
      } catch (Throwable e) {
        e.printStackTrace();
        TDSLogger.e("check facebook token active error:" + e.getMessage());
      }
    }
    TDSLogger.w(type.getName()+" type is unsupported to check currently on Native SDK, default is true");
    return true;
  }

  /**
   * The callback fires when the Facebook SDK reports success or failure of the async refresh, or
   * at once with false when a Throwable escapes. When the current token is not active, nothing is
   * refreshed and the callback is never called, so updateThirdPlatformToken keeps its stored
   * timestamp.
   */
  public static void updateThirdPlatformTokenWithCallback(
      final Callback<Boolean> callback) {
    try {
      TDSLogger.i("updateThirdPlatformToken check facebook token.");
      if (com.facebook.AccessToken.isCurrentAccessTokenActive()) {
        TDSLogger.i("updateThirdPlatformToken start refresh facebook token.");
        com.facebook.AccessToken.refreshCurrentAccessTokenAsync(new com.facebook.AccessToken.AccessTokenRefreshCallback() {
          @Override
          public void OnTokenRefreshed(com.facebook.AccessToken refreshedToken) {
            TDSLogger.i("refresh Facebook accessToken OnTokenRefreshed.");
            if (callback != null) {
              callback.onCallback(true, null);
            }
          }

          @Override
          public void OnTokenRefreshFailed(FacebookException e) {
            // The SDK may pass a null exception, so the message is built without dereferencing it.
            String errMsg = "refresh Facebook accessToken error, "+(e == null ? "exception is null":e.getMessage());
            TDSLogger.e(errMsg);
            if (callback != null) {
              callback.onCallback(false, new XDGError(-1, errMsg, errMsg));
            }
          }
        });
      }
    } catch (Throwable e) {
      e.printStackTrace();
      TDSLogger.w("refreshFBToken error: " + e.getMessage());
      if (callback != null) {
        callback.onCallback(false, new XDGError(-1, "refreshFBToken error: " + e.getMessage(), e.getMessage()));
      }
    }
  }

  /**
   * 更新 TDSUser 的 fb token
   */
  private static void syncTDSUserData() {
    // The server fetch runs on an IO thread and results arrive on the Android main thread; the
    // nested associate call uses the same threading. Only the Facebook entry of authData is
    // touched.
    try {
      final TDSUser user = TDSUser.getCurrentUser();
      if (user == null) {
        return;
      }
      user.fetchInBackground().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<LCObject>() {
            @Override public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
            }

            @Override public void onNext(@io.reactivex.annotations.NonNull LCObject object) {
              if (!(object instanceof TDSUser)) {
                return;
              }
              TDSUser tdsUser = (TDSUser) object;
              Map<String, Object> serverData = tdsUser.getServerData();
              // authData is expected to map platform names to per-platform maps. Any other shape,
              // whether missing or not a Map, ends the sync silently.
              Object authDataTmp = serverData.get("authData");
              if (authDataTmp instanceof Map) {
                Map<String, Object> authData_platform_map = (Map<String, Object>) authDataTmp;

                Object facebookDataTmp = authData_platform_map.get("facebook");
                if (facebookDataTmp instanceof Map) {
                  Map<String, Object> facebookData_map = (Map<String, Object>) facebookDataTmp;
                  String tdsToken = (String) facebookData_map.get("access_token");
                  String tdsUserId = (String) facebookData_map.get("uid");
                  Map<String, String> fbTokenValueMap = getFBTokenValueMap();
                  if (fbTokenValueMap != null && !fbTokenValueMap.isEmpty()) {
                    String tokenUserId = fbTokenValueMap.get("userID");
                    String thirdToken = fbTokenValueMap.get("access_token");
                    // The write happens only when the local Facebook user ID equals the server's
                    // uid and the two tokens differ. A token for another Facebook account
                    // therefore never replaces the stored one, and an unchanged token sends no
                    // request.
                    if (TextUtils.equals(tokenUserId, tdsUserId) && !TextUtils.equals(tdsToken, thirdToken)) {
                      // Changes the map read from the fetched server data in place, then sends it
                      // back under the "facebook" platform key.
                      facebookData_map.put("access_token", thirdToken);
                      tdsUser.associateWithAuthData(facebookData_map, "facebook")
                          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                          .subscribe(new Observer<LCUser>() {
                            @Override public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                            }

                            @Override public void onNext(@io.reactivex.annotations.NonNull LCUser lcUser) {
                              if(EnvHelper.isLogDebuggable()) {
                                TDSLogger.i("saveInBackground accept: " + lcUser.toString());
                              }
                            }

                            @Override public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                              TDSLogger.e("saveInBackground error: " + e.getMessage());
                            }

                            @Override public void onComplete() {
                            }
                          });
                    }
                  }
                }
              }
            }

            @Override public void onError(@io.reactivex.annotations.NonNull Throwable e) {
              TDSLogger.e("fetchInBackground error: " + e.getMessage());
            }

            @Override public void onComplete() {
            }
          });
    } catch (Throwable e) {
      e.printStackTrace();
      TDSLogger.e("syncTDSUserData error: " + e.getMessage());
    }
  }

  /**
   * 当前登录状态信息保存为Map
   *
   * @return token Map
   */
  public static Map<String, String> getFBTokenValueMap() {
    try {
      // Returns null when there is no current Facebook token or the SDK throws. Otherwise the map
      // can be empty or hold only one of its two keys, because an empty token or user ID is left
      // out; syncTDSUserData checks for both null and empty for this reason.
      com.facebook.AccessToken fbAccessToken = com.facebook.AccessToken.getCurrentAccessToken();
      if (fbAccessToken != null) {
        Map<String, String> fbTokenMap = new HashMap<>();
        String token = fbAccessToken.getToken();
        if (!TextUtils.isEmpty(token)) {
          fbTokenMap.put("access_token", token);
        }
        String uid = fbAccessToken.getUserId();
        if (!TextUtils.isEmpty(uid)) {
          fbTokenMap.put("userID", uid);
        }
        return fbTokenMap;
      }
    } catch (Throwable e) {
      e.printStackTrace();
      TDSLogger.w("getFBToken error: " + e.getMessage());
    }
    return null;
  }

}
