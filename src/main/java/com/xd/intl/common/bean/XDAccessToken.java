package com.xd.intl.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The MAC token the backend hands out at login; requests are signed with it.
 */
public class XDAccessToken implements Serializable {
    /**
     * "kid" and "mac_key" are the JSON names Gson reads and writes for these two fields.
     */
    @SerializedName("kid")
    private String kid;
    @SerializedName("mac_key")
    private String macKey;

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }
}
