/*
 * Collects fixed app and device values through a Builder under short query names, and on each call
 * merges them with the per-request time and ads id. The Builder's map is copied into the loader,
 * so further Builder calls do not change a loader already built. convertToHeadMap returns a fresh
 * map each time and drops every entry whose value is null or empty, so such values never become
 * parameters.
 */
package com.xd.intl.common.net.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The app and device arguments every request of the "tds" client carries as query parameters.
 */
public class ArgumentsLoader {
    private final ArgumentsMethod argumentsMethod;
    private final Map<String, String> arguments;

    private ArgumentsLoader(Builder builder) {
        argumentsMethod = builder.argumentsMethod;
        arguments = new HashMap<>(builder.arguments);
    }

    /**
     * The arguments by name, with the current time and ads id; empty values are left out.
     */
    public Map<String, String> convertToHeadMap() {
        Map<String, String> map = new HashMap<>(arguments);
        // Without an ArgumentsMethod the result holds only the builder's values, with no time or
        // adId keys.
        if (argumentsMethod != null) {
            map.put("time", String.valueOf(argumentsMethod.getTimestamp()));
            map.put("adId", argumentsMethod.getGoogleAdsId());
        }
        // Removing through values() removes whole entries from the copy; for example a null ads id
        // leaves no adId key at all, and an empty channel leaves no channel key.
        map.values().removeIf(value -> value == null || value.isEmpty());
        return map;
    }

    /**
     * Values that change between requests.
     */
    public interface ArgumentsMethod {
        long getTimestamp();

        String getGoogleAdsId();
    }

    public static class Builder {
        private ArgumentsMethod argumentsMethod;
        private final Map<String, String> arguments = new HashMap<>();

        /**
         * Private, so keys are only added through the named setters below; setting the same one
         * twice keeps the last value.
         */
        private Builder put(String key, String value) {
            arguments.put(key, value);
            return this;
        }

        public Builder argumentsMethod(ArgumentsMethod argumentsMethod) {
            this.argumentsMethod = argumentsMethod;
            return this;
        }

        public Builder clientId(String clientId) {
            return put("clientId", clientId);
        }

        public Builder channel(String channel) {
            return put("channel", channel);
        }

        public Builder sdkVersion(String sdkVersion) {
            return put("sdkVer", sdkVersion);
        }

        /**
         * Stored as decimal text, so 105 becomes "105".
         */
        public Builder appVersionNum(int appVersionNum) {
            return put("appVerCode", String.valueOf(appVersionNum));
        }

        public Builder appVersionName(String appVersionName) {
            return put("appVer", appVersionName);
        }

        public Builder location(String location) {
            return put("loc", location);
        }

        public Builder did(String did) {
            return put("did", did);
        }

        public Builder setOrigDid(String origDid) {
            return put("origDid", origDid);
        }

        public Builder androidId(String androidId) {
            return put("androidId", androidId);
        }

        public Builder resolution(String resolution) {
            return put("res", resolution);
        }

        public Builder cpu(String cpu) {
            return put("cpu", cpu);
        }

        public Builder memory(String memory) {
            return put("mem", memory);
        }

        public Builder platform(String platform) {
            return put("pt", platform);
        }

        public Builder osVersion(String osVersion) {
            return put("os", osVersion);
        }

        public Builder brand(String brand) {
            return put("brand", brand);
        }

        public Builder model(String model) {
            return put("model", model);
        }

        public Builder packageName(String packageName) {
            return put("pkgName", packageName);
        }

        public Builder packageSignature(String packageSignature) {
            return put("pkgSign", packageSignature);
        }

        /**
         * Can be called more than once; each loader gets its own copy of the arguments.
         */
        public ArgumentsLoader build() {
            return new ArgumentsLoader(this);
        }
    }
}
