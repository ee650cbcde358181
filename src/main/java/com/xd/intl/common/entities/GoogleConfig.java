/*
 * Google client id, read from JSON key client_id into googleClientId.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoogleConfig implements Serializable {
    @SerializedName("client_id")
    public String googleClientId;
}
