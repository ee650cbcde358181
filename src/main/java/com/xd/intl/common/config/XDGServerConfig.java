package com.xd.intl.common.config;

import java.io.Serializable;

/**
 * The data of the backend's init config reply.
 */
public class XDGServerConfig implements Serializable {
    private TDSConfig configs;

    public TDSConfig getConfigs() {
        return configs;
    }

    @Override
    public String toString() {
        // Prints only the app id, and still works when the reply had no configs.
        return "XDGServerConfig{configs.appId=" + (configs == null ? null : configs.appId) + '}';
    }
}
