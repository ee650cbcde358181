/*
 * Callback for a third-party sign-in attempt, reporting its start and its outcome: success with a
 * token, failure with an error text, or cancellation.
 */
package com.xd.intl.account.callback;

import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;

public interface AuthorizationCallback {

  void signInStart();

  void signInSuccess(LoginEntryType loginType, SignInToken token);

  void signInFailed(LoginEntryType loginType, String error);

  void signInCancel(LoginEntryType loginType);
}
