/*
 * A serializable record of the signed-in user: the id and bound accounts are only filled by
 * deserialization, since they have no setters, while the login type, entry name and access token
 * can be set afterwards.
 */
package com.xd.intl.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the backend describes it, plus the login type and token of this session.
 */
public class XDGUser implements Serializable {
    private String id;
    private int loginType;
    private String loginTypeEntryName;
    private List<String> boundAccounts;
    private XDAccessToken accessToken;

    public String getId() {
        return id;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getLoginTypeEntryName() {
        return loginTypeEntryName;
    }

    public void setLoginTypeEntryName(String loginTypeEntryName) {
        this.loginTypeEntryName = loginTypeEntryName;
    }

    /**
     * Creates an empty list on first call when none was deserialized, so callers never get null
     * and anything they add stays in this user.
     */
    public List<String> getBoundAccounts() {
        if (boundAccounts == null) {
            boundAccounts = new ArrayList<>();
        }
        return boundAccounts;
    }

    public XDAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(XDAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The access token is not part of the text, so its MAC key does not appear wherever a user is
     * printed.
     */
    @Override
    public String toString() {
        return "XDGUser{id='" + id + "', loginType=" + loginType
                + ", loginTypeEntryName='" + loginTypeEntryName + "', boundAccounts=" + boundAccounts + '}';
    }
}
