// Stand-in for the maker's TapSDK bootstrap: it keeps the settings (TapDB, payment) and starts the
// login SDK with the client id and region.
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.entities.TapConfig;

public class TapBootstrap {
    private static TapConfig config;

    public static void init(Activity activity, TapConfig tapConfig) {
        config = tapConfig;
        LoginSdkConfig loginConfig = new LoginSdkConfig();
        loginConfig.regionType = tapConfig.regionType == 0 ? RegionType.CN : RegionType.IO;
        TapLoginHelper.init(tapConfig.context != null ? tapConfig.context : activity, tapConfig.clientId, loginConfig);
    }

    public static TapConfig getConfig() {
        return config;
    }
}
