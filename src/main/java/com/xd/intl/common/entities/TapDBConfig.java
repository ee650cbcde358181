/*
 * TapDB switch, channel and game version; only game_version differs from its field name.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TapDBConfig implements Serializable {
    public boolean enable;
    public String channel;
    @SerializedName("game_version")
    public String gameVersion;
}
