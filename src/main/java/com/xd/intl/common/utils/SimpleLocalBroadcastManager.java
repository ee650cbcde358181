/*
 * Keeps one manager per channel name in a static map, creating it on first request. A send calls
 * the registered receiver synchronously on the sending thread, and a send with no receiver is
 * dropped.
 */
package com.xd.intl.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-process channel by name: one receiver at a time gets the result codes sent on it.
 */
public class SimpleLocalBroadcastManager {
    private static final Map<String, SimpleLocalBroadcastManager> MANAGERS = new HashMap<>();
    private volatile BroadcastReceiver receiver;

    /**
     * Synchronized so two threads asking for a new name at once get the same manager.
     */
    public static synchronized SimpleLocalBroadcastManager getBroadCastManager(String name) {
        SimpleLocalBroadcastManager manager = MANAGERS.get(name);
        if (manager == null) {
            manager = new SimpleLocalBroadcastManager();
            MANAGERS.put(name, manager);
        }
        return manager;
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        receiver = null;
    }

    public void sendBroadcast(int resultCode) {
        sendBroadcast(resultCode, new HashMap<String, Object>());
    }

    public void sendBroadcast(int resultCode, Map<String, Object> result) {
        // Reads the volatile field once, so an unregister between the check and the call cannot
        // cause a null dereference.
        BroadcastReceiver current = receiver;
        if (current != null) {
            current.onReceive(resultCode, result);
        }
    }

    public interface BroadcastReceiver {
        void onReceive(int resultCode, Map<String, Object> result);
    }
}
