/*
 * Declares the tracking operations, and getInstance returns the shared XDThirdTrackCore singleton
 * as their implementation.
 */
package com.xd.thrid.track;

import android.app.Activity;

import java.util.Map;

abstract class AbsThirdTrackLib {

    public abstract void init(Activity activity);

    public abstract void setAFCustomerId(String afCustomerId);

    public abstract void trackThirdEvent(String eventName, Map<String, Object> extras);

    public static AbsThirdTrackLib getInstance() {
        return XDThirdTrackCore.getInstance();
    }
}
