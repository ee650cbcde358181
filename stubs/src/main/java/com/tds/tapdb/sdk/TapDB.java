// Stand-in for the TapDB analytics service (com.tds.tapdb.sdk): records every call in order, as
// "name arguments", instead of sending it.
package com.tds.tapdb.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapDB {
    private static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    private TapDB() {
    }

    public static List<String> getRecords() {
        return RECORDS;
    }

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        RECORDS.add("init " + clientId + " " + channel + " " + gameVersion);
    }

    public static void setUser(String userId) {
        RECORDS.add("setUser " + userId);
    }

    public static void setServer(String server) {
        RECORDS.add("setServer " + server);
    }

    public static void setLevel(int level) {
        RECORDS.add("setLevel " + level);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        RECORDS.add("onCharge " + orderId + " " + product + " " + amount + " " + currencyType);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        RECORDS.add("trackEvent " + eventName + " " + properties);
    }
}
