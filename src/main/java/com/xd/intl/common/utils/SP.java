/*
 * Wraps one private SharedPreferences file of the app, opened through LifeUtil.getApp(). Reads
 * return the stored value or the given default. Every write or removal is committed with apply, so
 * it is visible in memory at once and written to disk in the background.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named preference file of the app.
 */
public class SP {
    private final SharedPreferences preferences;

    private SP(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Builds a new wrapper on each call, but the platform returns the same preferences object for
     * the same name, so two wrappers of one name see each other's writes.
     */
    public static SP getSP(String name) {
        return new SP(LifeUtil.getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void clear() {
        // Empties the whole named file, including keys written by any other wrapper of the same
        // name.
        preferences.edit().clear().apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
