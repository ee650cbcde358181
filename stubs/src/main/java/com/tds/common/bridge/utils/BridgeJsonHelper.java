// Stand-in for the maker's engine bridge (com.tds.common.bridge): turns an answer into the JSON
// the engine reads.
package com.tds.common.bridge.utils;

import com.google.gson.Gson;

public final class BridgeJsonHelper {
    private static final Gson GSON = new Gson();

    private BridgeJsonHelper() {
    }

    public static String object2JsonString(Object object) {
        return GSON.toJson(object);
    }
}
