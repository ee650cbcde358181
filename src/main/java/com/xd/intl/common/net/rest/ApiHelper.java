/*
 * Static entry points that forward to the SkynetInitiator singleton. Only resetRetrofit is
 * synchronized, so overlapping resets run one after another, while direct initSkynet calls take no
 * lock.
 */
package com.xd.intl.common.net.rest;

import android.content.Context;

public class ApiHelper {

    public synchronized static void resetRetrofit(Context context, String clientId, String channel) {
        initSkynet(context, clientId, channel);
    }

    public static void initSkynet(Context context, String clientId, String channel) {
        SkynetInitiator.getInstance().initSkynet(context, clientId, channel);
    }

    public static void initNoDeviceInfoRetrofit() {
        SkynetInitiator.getInstance().initNoDeviceInfoRetrofit();
    }
}
