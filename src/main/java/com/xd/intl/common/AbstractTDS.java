/*
 * Declares the SDK's common surface: initialization, language, event and role tracking, reporting,
 * push toggling and region lookup. All of it is reached through one process-wide instance returned
 * by instance().
 */
package com.xd.intl.common;

import android.app.Activity;

import com.xd.intl.common.base.Lang;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGInitCallback;

import java.util.Map;

abstract class AbstractTDS {

  /**
   * The holder idiom delays building XDCommonCore until instance() first touches Holder. JVM class
   * initialization makes that creation happen once, even across threads.
   */
  static class Holder {
    //this is SDK impl class
    private static AbstractTDS sInstance = new XDCommonCore();
  }

  /**
   * Instance to use
   *
   * @return the AbstractTDS instance
   */
  public static AbstractTDS instance() {
    return AbstractTDS.Holder.sInstance;
  }

  public abstract void setLanguage(@Lang.Type int lang);

  /**
   * Opens the customer-service page for the role; defaultUserId is sent when no user is signed in.
   */
  public abstract void report(final String serverId, final String roleId, final String roleName, final String defaultUserId);

  public abstract void setAFCustomerId(final String afCustomerId);

  /**
   * 真实账号登录
   */
  public abstract void trackUser(final String userId);

  public abstract void trackRole(final String serverId, final String roleId, final String roleName, final int level);

  public abstract void storeReview();

  public abstract void trackAchievement();

  public abstract void eventCreateRole();

  public abstract void eventCompletedTutorial();


  public abstract void trackEvent(String eventId);

  public abstract void trackEvent(String eventId, Map<String, Object> properties);

  public abstract void setCurrentUserPushServiceEnable(final boolean isEnable);

  public abstract boolean isCurrentUserPushServiceEnable();

  public abstract void init(Activity activity, final XDGInitCallback initCallback);

  /**
   * Takes an explicit XDConfig, where init takes none; both report through XDGInitCallback.
   */
  public abstract void initWithConfig(Activity activity, XDConfig xdConfig, final XDGInitCallback initCallback);

  public abstract void getRegionInfo(final Callback<XDGRegionInfo> callback);

  public abstract boolean isInitialized();

}
