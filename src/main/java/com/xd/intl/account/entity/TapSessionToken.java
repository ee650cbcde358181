package com.xd.intl.account.entity;

/**
 * Session token of the TDS user that belongs to the signed-in XD user.
 */
public class TapSessionToken {

  /**
   * Null until it is assigned.
   */
  public String sessionToken;
}
