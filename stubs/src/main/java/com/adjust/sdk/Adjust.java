// Stand-in for the Adjust 4.x SDK (an attribution service): sends nothing; keeps the config it was
// started with and each event tracked after the start (before it, events are dropped, as Adjust does).
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    /** The tracked events, oldest first. */
    public static final List<AdjustEvent> EVENTS = new CopyOnWriteArrayList<>();
    public static volatile AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            EVENTS.add(event);
        }
    }
}
