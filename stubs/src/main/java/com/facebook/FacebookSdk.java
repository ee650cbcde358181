// Stand-in for the Facebook SDK: keeps the application id it is started with; nothing is sent.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile String applicationId;
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        // Unlike the SDK, reads no manifest app id.
        if (applicationId == null) {
            throw new FacebookException("A Facebook application id must be set before the SDK starts");
        }
        initialized = true;
    }
}
