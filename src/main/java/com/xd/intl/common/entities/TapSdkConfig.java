/*
 * TapSDK client id and token, server URL, permission list and nested TapDB settings, each read
 * from the snake_case JSON key named on its field.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TapSdkConfig implements Serializable {
    @SerializedName("client_id")
    public String clientId;
    @SerializedName("client_token")
    public String clientToken;
    @SerializedName("server_url")
    public String serverUrl;
    @SerializedName("permissions")
    public List<String> permissionList;
    @SerializedName("tapdb")
    public TapDBConfig tapDBConfig;
}
