package com.xd.intl.common.utils;

import android.content.Context;

import com.xd.intl.common.bean.XDGRegionInfo;

import java.util.Locale;
import java.util.TimeZone;

public class LocationUtil {
    /**
     * The region as the device's own settings tell it: the locale's country and the time zone.
     */
    public static XDGRegionInfo getLocalLocationParam(Context context) {
        // getLocales() needs API 24; the first locale is the user's top choice.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        XDGRegionInfo regionInfo = new XDGRegionInfo();
        // Can be "" when the locale names no country, as with a bare "en".
        regionInfo.countryCode = locale.getCountry();
        regionInfo.timeZone = TimeZone.getDefault().getID();
        regionInfo.locationInfoType = "local";
        return regionInfo;
    }
}
