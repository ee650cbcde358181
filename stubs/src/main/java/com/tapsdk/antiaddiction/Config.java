// Stand-in for the maker's anti-addiction SDK: the settings given to AntiAddictionUIKit.init.
package com.tapsdk.antiaddiction;

/**
 * Only stored by AntiAddictionUIKit.init to mark it initialized; none of these fields is ever
 * read.
 */
public class Config {
    public boolean showSwitchAccount;
    public String clientId;
    public boolean useAgeRange;

    public static class Builder {
        private final Config config = new Config();

        public Builder showSwitchAccount(boolean show) {
            config.showSwitchAccount = show;
            return this;
        }

        public Builder withClientId(String clientId) {
            config.clientId = clientId;
            return this;
        }

        public Builder useAgeRange(boolean use) {
            config.useAgeRange = use;
            return this;
        }

        public Config build() {
            return config;
        }
    }
}
