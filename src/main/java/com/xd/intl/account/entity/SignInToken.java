/*
 * Credentials from a third-party sign-in: login type code, token, secret and an optional code, all
 * set in the constructors; only the login type has a getter.
 */
package com.xd.intl.account.entity;

public class SignInToken {
  private int type;
  private final String token;

  private final String secret;
    private final String code;

  public SignInToken(int loginType, String token, String secret) {
    // The three-argument form stores an empty code.
    this(loginType,token,secret,"");
  }
    public SignInToken(int loginType, String token, String secret, String code) {
        this.type = loginType;
        this.token = token;
        this.secret = secret;
        this.code = code;
    }


  public int getLoginType() {
    return type;
  }
}
