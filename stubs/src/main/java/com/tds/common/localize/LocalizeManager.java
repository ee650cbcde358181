// Stand-in for the maker's localisation library (com.tds.common.localize): keeps the game's chosen
// language and the localisation files each SDK module configured.
package com.tds.common.localize;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalizeManager {
    private static volatile int gameSelectedLanguage;
    private static final Map<String, String> SDK_FILES = new ConcurrentHashMap<>();

    private LocalizeManager() {
    }

    public static void changeGameSelectedLanguage(int language) {
        gameSelectedLanguage = language;
    }

    public static int getGameSelectedLanguage() {
        return gameSelectedLanguage;
    }

    public static void configSDKLocalize(String sdkName, Context context, String fileName, boolean isDomestic) {
        SDK_FILES.put(sdkName, fileName);
    }
}
