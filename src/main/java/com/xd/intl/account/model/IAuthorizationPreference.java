/*
 * Contract for saving sign-in tokens per login type, remembering the current type, and clearing
 * one token, the current one or all.
 */
package com.xd.intl.account.model;

import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;

public interface IAuthorizationPreference {
    void saveToken(LoginEntryType entryType, SignInToken token);

    SignInToken getToken(int entryType);

    SignInToken getCurrentThirdToken();

    void clearToken(LoginEntryType entryType);

    void clearCurrentThirdToken();

    void clearToken();
}
