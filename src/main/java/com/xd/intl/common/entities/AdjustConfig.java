/*
 * Adjust app token and event list, read from JSON keys app_token and events.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.io.Serializable;

public class AdjustConfig implements Serializable {
    @SerializedName("app_token")
    public String appToken;
    @SerializedName("events")
    public List<AdjustEvent> adjustEventList;
}
