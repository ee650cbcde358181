/*
 * Mutable holder that pairs one login entry type with its bind state, the third-party token held
 * for that entry and the matching bind entry configuration; the account-safe presenter builds one
 * per configured bind entry and changes the bind flag after unbind or bind results.
 */
package com.xd.intl.account.bean;

import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.config.TDSConfig;

/**
 * account bind bean.
 *
 */
public class AccountBindBean {

  private LoginEntryType loginEntryType;
  /**
   * True when the server's bound account list contains this entry's name; the presenter
   * lower-cases both sides, so "GOOGLE" matches the entry "Google".
   */
  private boolean bind;
  private SignInToken token;

  private TDSConfig.BindEntriesConfig accountBindConfig;

  public AccountBindBean() {

  }

  public AccountBindBean(SignInToken token, LoginEntryType loginEntryType, boolean bind,
      TDSConfig.BindEntriesConfig accountBindConfig) {
    this.token = token;
    this.loginEntryType = loginEntryType;
    this.bind = bind;
    this.accountBindConfig = accountBindConfig;
  }

  public LoginEntryType getLoginEntryType() {
    return loginEntryType;
  }

  public void setLoginEntryType(
      LoginEntryType loginEntryType) {
    this.loginEntryType = loginEntryType;
  }

  public boolean isBind() {
    return bind;
  }

  public void setBind(boolean bind) {
    this.bind = bind;
  }

  public SignInToken getToken() {
    return token;
  }

  public void setToken(SignInToken token) {
    this.token = token;
  }

  public TDSConfig.BindEntriesConfig getAccountBindConfig() {
    return accountBindConfig;
  }

  public void setAccountBindConfig(TDSConfig.BindEntriesConfig accountBindConfig) {
    this.accountBindConfig = accountBindConfig;
  }
}
