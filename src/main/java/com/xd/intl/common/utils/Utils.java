/*
 * Small helpers: a null check and a conversion from a Map to a Bundle.
 */
package com.xd.intl.common.utils;

import android.os.Bundle;

import java.util.Map;

public class Utils {
    public static boolean checkIsNull(Object object) {
        return object == null;
    }

    /**
     * Numbers and booleans keep their type; anything else goes in as its string.
     */
    public static Bundle mapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        // A null map gives an empty Bundle, not null.
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // A Float is widened to a double. Short, Byte and Character match no branch and become
            // strings, and a null value is stored as the string "null".
            if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Double || value instanceof Float) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                bundle.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }
}
