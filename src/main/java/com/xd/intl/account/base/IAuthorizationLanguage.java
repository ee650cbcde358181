package com.xd.intl.account.base;

/**
 * Language setting of the authorization component.
 */
public interface IAuthorizationLanguage {

    void setLanguage(int type);
}
