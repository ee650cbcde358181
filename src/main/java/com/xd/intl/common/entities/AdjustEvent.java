/*
 * Maps one event name, from key event_name, to its Adjust token.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdjustEvent implements Serializable {
    @SerializedName("event_name")
    public String eventName;
    public String token;
}
