package com.xd.intl.account.bean;

/**
 * Result of a bind or unbind request: {"status":true}.
 */
public class BindStatusBean {

  /**
   * False when the response has no status field.
   */
  private boolean status;

  public boolean isStatus() {
    return status;
  }
}
