// Stand-in for the maker's common library: the TapPayment part of TapConfig.
package com.tds.common.entities;

public class TapPaymentConfig {
    public String regionId;
    public String language;

    public static class Builder {
        private final TapPaymentConfig config = new TapPaymentConfig();

        public Builder withRegionId(String regionId) {
            config.regionId = regionId;
            return this;
        }

        public Builder withLanguage(String language) {
            config.language = language;
            return this;
        }

        public TapPaymentConfig build() {
            return config;
        }
    }
}
