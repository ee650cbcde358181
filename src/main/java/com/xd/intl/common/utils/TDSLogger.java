package com.xd.intl.common.utils;

import android.util.Log;

/**
 * The SDK's log; debug lines are written only while debug logging is on.
 */
public class TDSLogger {
    private static final String TAG = "XDGSDK";

    public static void d(String msg) {
        if (EnvHelper.isLogDebuggable()) {
            // String.valueOf logs a null message as "null" rather than passing null to Log.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        // Info, warning and error lines are always written.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
