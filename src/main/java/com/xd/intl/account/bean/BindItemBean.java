/*
 * Public-field record of one bound login; the presenter reads only loginName.
 */
package com.xd.intl.account.bean;

public class BindItemBean {
  public String bindDate;
  public String loginName;
  public String nickName;
  public int loginType;
  public int status;
}
