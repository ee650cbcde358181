// Stand-in for the AppsFlyer SDK (an attribution and analytics service): sends nothing; keeps the
// dev key, the start, the customer user id and each logged event in memory.
package com.appsflyer;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The logged events, oldest first. */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public volatile String devKey;
    public volatile AppsFlyerConversionListener conversionListener;
    public volatile boolean debugLog;
    public volatile boolean started;
    public volatile String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null ? new HashMap<String, Object>() : new HashMap<>(eventValues)));
    }

    /** One logged event: its name and a copy of its values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + values;
        }
    }
}
