// Stand-in for the maker's event tracker (com.tds.common.tracker): a tracker's settings. Nothing is
// sent anywhere.
package com.tds.common.tracker;

import android.content.Context;

public final class TdsTrackerConfig {
    public final int trackerType;
    public final String accessKeyId;
    public final String endPoint;
    public final String projectName;
    public final String logStore;

    private TdsTrackerConfig(Builder builder) {
        trackerType = builder.trackerType;
        accessKeyId = builder.accessKeyId;
        endPoint = builder.endPoint;
        projectName = builder.projectName;
        logStore = builder.logStore;
    }

    public static final class Builder {
        private int trackerType;
        private String accessKeyId;
        private String endPoint;
        private String projectName;
        private String logStore;

        public Builder withTrackerType(int trackerType) {
            this.trackerType = trackerType;
            return this;
        }

        public Builder withAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
            return this;
        }

        public Builder withAccessKeySecret(String accessKeySecret) {
            return this;
        }

        public Builder withEndPoint(String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public Builder withProjectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public Builder withLogStore(String logStore) {
            this.logStore = logStore;
            return this;
        }

        public Builder withSdkVersion(int sdkVersion) {
            return this;
        }

        public Builder withSdkVersionName(String sdkVersionName) {
            return this;
        }

        public TdsTrackerConfig build(Context context) {
            return new TdsTrackerConfig(this);
        }
    }
}
