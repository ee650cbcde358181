// Stand-in for the maker's TapAd SDK: keeps the settings that ads are loaded with.
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdSdk {
    static TapAdConfig config;

    public static void init(Context context, TapAdConfig adConfig) {
        config = adConfig;
    }
}
