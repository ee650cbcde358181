// Stand-in for the maker's event tracker (com.tds.common.tracker): keeps the registered trackers by
// log store; it sends nothing.
package com.tds.common.tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TdsTrackerManager {
    private static final Map<String, TdsTrackerConfig> TRACKERS = new ConcurrentHashMap<>();

    private TdsTrackerManager() {
    }

    public static void registerTracker(TdsTrackerConfig config) {
        TRACKERS.put(config.logStore, config);
    }
}
