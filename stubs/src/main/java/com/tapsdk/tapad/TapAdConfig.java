// Stand-in for the maker's TapAd SDK: the settings given to TapAdSdk.init.
package com.tapsdk.tapad;

/**
 * TapAdSdk.init only stores this object to mark the SDK as started; no field is read, so the media
 * settings and custom controller change nothing.
 */
public class TapAdConfig {
    public long mediaId;
    public String mediaName;
    public String mediaKey;
    public String mediaVersion;
    public String gameChannel;
    public String tapClientId;
    public TapAdCustomController customController;

    public static class Builder {
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long mediaId) {
            config.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            config.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            config.mediaKey = mediaKey;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            config.mediaVersion = mediaVersion;
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            config.gameChannel = gameChannel;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            config.tapClientId = tapClientId;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            config.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return config;
        }
    }
}
