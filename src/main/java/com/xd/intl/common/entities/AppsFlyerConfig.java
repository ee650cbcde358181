/*
 * AppsFlyer developer key, read from the JSON key dev_key.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppsFlyerConfig implements Serializable {
    @SerializedName("dev_key")
    public String devKey;
}
