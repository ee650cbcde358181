// Stand-in for the maker's utilities (com.tds.common.utils): the preference store the TapSDK
// trackers use, initialised once with the app's context.
package com.tds.common.utils;

import android.content.Context;

public final class SP {
    private static volatile Context context;

    private SP() {
    }

    public static boolean inited() {
        return context != null;
    }

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
