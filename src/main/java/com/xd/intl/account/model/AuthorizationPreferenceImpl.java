/*
 * Stores third-party sign-in tokens as Gson JSON in the SP store named by
 * AUTHORIZATION_PREFERENCE, one entry per login type plus a record of the type saved last. Lookups
 * go by type key; a missing entry reads as null and Gson turns it into a null token.
 */
package com.xd.intl.account.model;

import com.google.gson.Gson;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.utils.SP;

public class AuthorizationPreferenceImpl implements IAuthorizationPreference {
    protected static final String AUTHORIZATION_PREFERENCE = "TDS_AUTHORIZATION_PREFERENCE";
    protected static final String CURRENT_SIGN_TYPE = "CURRENT_SIGN_TYPE";
    protected static final String CURRENT_SIGN_TYPE_VALUE = "CURRENT_SIGN_TYPE_VALUE";
    protected SP mAuthorizationPreference;

    public AuthorizationPreferenceImpl() {
        mAuthorizationPreference = SP.getSP(AUTHORIZATION_PREFERENCE);
    }

    /**
     * Keys start with the runtime class's simple name, so a subclass uses its own keys; type 3
     * here gives AuthorizationPreferenceImpl3.
     */
    protected String typeToKey(int type) {
        return this.getClass().getSimpleName() + type;
    }

    @Override
    public void saveToken(LoginEntryType entryType, SignInToken token) {
        int loginType = entryType.getType();
        mAuthorizationPreference.putInt(CURRENT_SIGN_TYPE, loginType);
        mAuthorizationPreference.putString(CURRENT_SIGN_TYPE_VALUE, new Gson().toJson(token));
        mAuthorizationPreference.putString(typeToKey(loginType), new Gson().toJson(token));
    }

    @Override
    public SignInToken getToken(int entryType) {
        String json = mAuthorizationPreference.getString(typeToKey(entryType), null);
        return new Gson().fromJson(json, SignInToken.class);
    }

    @Override
    public SignInToken getCurrentThirdToken() {
        // Falls back to type -1 when no current type has been stored.
        return getToken(mAuthorizationPreference.getInt(CURRENT_SIGN_TYPE, -1));
    }

    @Override
    public void clearToken(LoginEntryType entryType) {
        mAuthorizationPreference.remove(typeToKey(entryType.getType()));
    }

    @Override
    public void clearCurrentThirdToken() {
        // Only the per-type token is removed; CURRENT_SIGN_TYPE and CURRENT_SIGN_TYPE_VALUE stay.
        mAuthorizationPreference.remove(typeToKey(mAuthorizationPreference.getInt(CURRENT_SIGN_TYPE, -1)));
    }

    @Override
    public void clearToken() {
        // Wipes every key in this store, including the current type.
        mAuthorizationPreference.clear();
    }

}
