/*
 * Whether Firebase tracking is on, read from JSON key enable_track.
 */
package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirebaseConfig implements Serializable {
    @SerializedName("enable_track")
    public boolean enableTrack;
}
