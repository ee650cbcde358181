// Stand-in for the maker's utilities (com.tds.common.utils): the TapSDK's device id, made once per
// app and kept in its preferences.
package com.tds.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum GUIDHelper {
    INSTANCE;

    public void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tds_guid", Context.MODE_PRIVATE);
        if (!preferences.contains("uid")) {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
    }
}
