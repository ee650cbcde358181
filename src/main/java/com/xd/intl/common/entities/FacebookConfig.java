/*
 * Facebook app id and permission list, read from JSON keys app_id and permissions.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.io.Serializable;

public class FacebookConfig implements Serializable {
    @SerializedName("app_id")
    public String appId;
    @SerializedName("permissions")
    public List<String> permissionList;
}
