package com.xd.intl.common.utils;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps the game's Application from the Activity that starts the SDK.
 */
public class LifeUtil {
    private static volatile Application app;

    public static void init(Activity activity) {
        // Keeps the Application, not the Activity, so this static field never holds a finished
        // Activity.
        app = activity.getApplication();
    }

    public static Application getApp() {
        return app;
    }
}
