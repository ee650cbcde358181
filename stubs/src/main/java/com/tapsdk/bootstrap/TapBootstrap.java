// Stand-in for the maker's TapSDK bootstrap: it keeps the settings (TapDB, payment) and starts the
// login SDK with the client id and region, LeanCloud (the served storage-core, home of TDSUser)
// with the client id, token and server URL, its files kept in the app's files folder, and TapDB
// (the TapDB stand-in) when the settings enable it.
package com.tapsdk.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.leancloud.core.AppConfiguration;
import cn.leancloud.core.LeanCloud;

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
        if (!TextUtils.isEmpty(tapConfig.serverUrl)) {
            String dir = context.getFilesDir() + "/leancloud/";
            AppConfiguration.configCacheSettings(dir, dir, dir, dir, dir, dir, AppConfiguration.getDefaultSetting());
            LeanCloud.initialize(tapConfig.clientId, tapConfig.clientToken, tapConfig.serverUrl);
        }
        if (tapConfig.tapDBConfig != null && tapConfig.tapDBConfig.enable) {
            TapDB.init(activity, tapConfig.clientId, tapConfig.tapDBConfig.getChannel(), tapConfig.tapDBConfig.getGameVersion());
        }
    }

    public static TapConfig getConfig() {
        return config;
    }
}
