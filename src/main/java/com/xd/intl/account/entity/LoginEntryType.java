/*
 * Login providers, each pairing the integer code compared with SignInToken login types and a
 * display name that the presenter matches case-insensitively against configured entry names.
 */
package com.xd.intl.account.entity;

public enum LoginEntryType {
  DEFAULT(-1, "Default"),
  GUEST(0, "Guest"),
  APPLE(2, "Apple"),
  GOOGLE(3, "Google"),
  FACEBOOK(4, "Facebook"),
  TAP_TAP(5, "TapTap"),
  LINE(6, "LINE"),
  TWITTER(7, "Twitter");

  private final int type;
  private final String name;

  LoginEntryType(int type, String name) {
    this.type = type;
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public String getName() {
    return name;
  }
}
