package com.xd.thrid.track.isc;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.thrid.track.XDGThirdTrack;

import java.util.Map;

/**
 * Registered under the name "XDThirdTrack"; XDCommonCore and XDGTrackerManager find the service
 * and its methods by these names.
 */
@IscService("XDThirdTrack")
public class IscThirdTrackService {

    @IscMethod("init")
    public static void init(Activity activity) {
        XDGThirdTrack.init(activity);
    }

    @IscMethod("trackThirdEvent")
    public static void trackThirdEvent(String eventName, Map<String, Object> extras) {
        XDGThirdTrack.trackThirdEvent(eventName, extras);
    }

    @IscMethod("setAFCustomerId")
    public static void setAFCustomerId(String customerId) {
        XDGThirdTrack.setAFCustomerId(customerId);
    }
}
