/*
 * A single enum instance passes third-party token storage calls to an
 * `AuthorizationPreferenceImpl` and builds sign-in tasks. `init` must run before any token method,
 * because `mPreference` is null until then. `with` returns a new `AuthorizationTask` on every
 * call, bound to the given `Activity` or `Fragment`.
 */
package com.xd.intl.account.impl;

import android.app.Activity;
import android.app.Fragment;

import com.xd.intl.account.base.AuthorizationTask;
import com.xd.intl.account.base.IAuthorizationLanguage;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.account.model.AuthorizationPreferenceImpl;
import com.xd.intl.account.model.IAuthorizationPreference;

public enum TDSXDGAuthorizationComponent implements IAuthorizationPreference, IAuthorizationLanguage {
    INSTANCE;

    private IAuthorizationPreference mPreference;

    public void init() {
        // Each call replaces the preference store with a new instance.
        mPreference = new AuthorizationPreferenceImpl();
    }

    public AuthorizationTask with(Activity activity) {
        return new AuthorizationTask(activity);
    }

    public AuthorizationTask with(Fragment fragment) {
        return new AuthorizationTask(fragment);
    }

    @Override
    public void setLanguage(int type) {

    }

    @Override
    public void saveToken(LoginEntryType type, SignInToken token) {
        mPreference.saveToken(type, token);
    }

    @Override
    public SignInToken getToken(int type) {
        return mPreference.getToken(type);
    }

    @Override
    public SignInToken getCurrentThirdToken() {
        return mPreference.getCurrentThirdToken();
    }

    @Override
    public void clearToken(LoginEntryType type) {
        mPreference.clearToken(type);
    }

    @Override
    public void clearCurrentThirdToken() {
        mPreference.clearCurrentThirdToken();
    }

    @Override
    public void clearToken() {
        mPreference.clearToken();
    }
}
