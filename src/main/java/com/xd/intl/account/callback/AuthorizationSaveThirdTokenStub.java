/*
 * Base sign-in callback that keeps the authorization component's stored token per login type in
 * step with the outcome: success saves the token, while failure or cancel clears it. Subclasses
 * supply signInStart, and overrides keep this bookkeeping only if they call super.
 */
package com.xd.intl.account.callback;

import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.impl.TDSXDGAuthorizationComponent;

/**
 * authorization save third token stub
 */

public abstract class AuthorizationSaveThirdTokenStub implements
    AuthorizationCallback {

  @Override
  public void signInSuccess(LoginEntryType loginType,
      SignInToken token) {
    TDSXDGAuthorizationComponent.INSTANCE.saveToken(loginType, token);
  }

  @Override
  public void signInFailed(LoginEntryType loginType,
      String error) {
    TDSXDGAuthorizationComponent.INSTANCE.clearToken(loginType);
  }

  @Override
  public void signInCancel(LoginEntryType loginType) {
    TDSXDGAuthorizationComponent.INSTANCE.clearToken(loginType);
  }
}
