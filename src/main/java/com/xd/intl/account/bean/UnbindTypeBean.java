/*
 * Wraps a single integer type that only the constructor sets.
 */
package com.xd.intl.account.bean;

public class UnbindTypeBean {

  public UnbindTypeBean(int type) {
    this.type = type;
  }

  private int type;

}
