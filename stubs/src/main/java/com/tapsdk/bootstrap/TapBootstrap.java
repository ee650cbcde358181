// Stand-in for the maker's TapSDK bootstrap: it keeps the settings (TapDB, payment) and starts the
// login SDK with the client id and region, and TapDB (the TapDB stand-in) when the settings enable
// it. LeanCloud (home of TDSUser) needs no start: its stand-ins reach the in-process cloud.
package com.tapsdk.bootstrap;

import android.app.Activity;
import android.content.Context;

import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.entities.TapConfig;
import com.tds.tapdb.sdk.TapDB;

public class TapBootstrap {
    private static TapConfig config;

    public static void init(Activity activity, TapConfig tapConfig) {
        config = tapConfig;
        LoginSdkConfig loginConfig = new LoginSdkConfig();
        loginConfig.regionType = tapConfig.regionType == 0 ? RegionType.CN : RegionType.IO;
        Context context = tapConfig.context != null ? tapConfig.context : activity;
        TapLoginHelper.init(context, tapConfig.clientId, loginConfig);
        if (tapConfig.tapDBConfig != null && tapConfig.tapDBConfig.enable) {
            TapDB.init(activity, tapConfig.clientId, tapConfig.tapDBConfig.getChannel(), tapConfig.tapDBConfig.getGameVersion());
        }
    }

    public static TapConfig getConfig() {
        return config;
    }
}
