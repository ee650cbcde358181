/*
 * Carries a region's agreement settings and this device's state for it, and can travel both as
 * Serializable and as a Parcelable between Android components. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so adding or reordering a field means
 * changing both together, or later fields are read into the wrong places.
 */
package com.xd.intl.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The privacy agreement of a region: its page, its version, and what this device did with it.
 */
public class AgreementConfig implements Parcelable, Serializable {
    public String agreementUrl;
    public String agreementRegion;
    public String agreementVersion;
    public boolean isUserAgreementUploaded;
    public boolean isKRPushServiceSwitchEnable;

    public AgreementConfig() {
    }

    protected AgreementConfig(Parcel in) {
        agreementUrl = in.readString();
        agreementRegion = in.readString();
        agreementVersion = in.readString();
        // Booleans travel as one byte each, written as 1 or 0, and any nonzero byte reads back as
        // true.
        isUserAgreementUploaded = in.readByte() != 0;
        isKRPushServiceSwitchEnable = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray lets it create typed arrays
     * of them.
     */
    public static final Creator<AgreementConfig> CREATOR = new Creator<AgreementConfig>() {
        @Override
        public AgreementConfig createFromParcel(Parcel in) {
            return new AgreementConfig(in);
        }

        @Override
        public AgreementConfig[] newArray(int size) {
            return new AgreementConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agreementUrl);
        dest.writeString(agreementRegion);
        dest.writeString(agreementVersion);
        dest.writeByte((byte) (isUserAgreementUploaded ? 1 : 0));
        dest.writeByte((byte) (isKRPushServiceSwitchEnable ? 1 : 0));
    }

    /**
     * No file descriptors are written, so no special contents flag is reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AgreementConfig{agreementUrl='" + agreementUrl + "', agreementRegion='" + agreementRegion
                + "', agreementVersion='" + agreementVersion + "', isUserAgreementUploaded=" + isUserAgreementUploaded
                + ", isKRPushServiceSwitchEnable=" + isKRPushServiceSwitchEnable + '}';
    }
}
