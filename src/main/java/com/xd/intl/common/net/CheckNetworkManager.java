package com.xd.intl.common.net;

import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.TDSLogger;

/**
 * Checks the device's network after a login attempt and logs what it finds.
 */
public class CheckNetworkManager {
    private static final CheckNetworkManager INSTANCE = new CheckNetworkManager();

    public static CheckNetworkManager getInstance() {
        return INSTANCE;
    }

    public boolean checkNetwork() {
        // Gives false, without checking, until LifeUtil.init has set the app.
        boolean available = LifeUtil.getApp() != null && NetworkStatusHelper.isNetworkAvailable(LifeUtil.getApp());
        TDSLogger.i("network available: " + available);
        return available;
    }
}
