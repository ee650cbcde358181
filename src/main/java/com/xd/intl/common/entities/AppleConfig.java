/*
 * Apple service id, read from the JSON key service_id.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppleConfig implements Serializable {
    @SerializedName("service_id")
    public String serviceId;
}
