// Stand-in for the maker's event tracker (com.tds.common.tracker): a tracker's settings, known by
// its log store. Nothing is sent anywhere, so the keys and end point are not kept.
package com.tds.common.tracker;

import android.content.Context;

public final class TdsTrackerConfig {
    public final String logStore;

    private TdsTrackerConfig(String logStore) {
        this.logStore = logStore;
    }

    public static final class Builder {
        private String logStore;

        public Builder withTrackerType(int trackerType) {
            return this;
        }

        public Builder withAccessKeyId(String accessKeyId) {
            return this;
        }

        public Builder withAccessKeySecret(String accessKeySecret) {
            return this;
        }

        public Builder withEndPoint(String endPoint) {
            return this;
        }

        public Builder withProjectName(String projectName) {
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
            return new TdsTrackerConfig(logStore);
        }
    }
}
