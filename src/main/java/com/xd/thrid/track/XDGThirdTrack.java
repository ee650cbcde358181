/*
 * Public static entry point forwarding every call to the shared tracker singleton; init must run
 * first, because it sets the flags that let events reach each backend.
 */
package com.xd.thrid.track;

import android.app.Activity;

import java.util.Map;

public class XDGThirdTrack {

    public static void init(Activity activity) {
        AbsThirdTrackLib.getInstance().init(activity);
    }

    public static void trackThirdEvent(String eventName, Map<String, Object> extras) {
        AbsThirdTrackLib.getInstance().trackThirdEvent(eventName, extras);
    }

    public static void setAFCustomerId(String customerId) {
        AbsThirdTrackLib.getInstance().setAFCustomerId(customerId);
    }
}
