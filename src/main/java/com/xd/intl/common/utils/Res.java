package com.xd.intl.common.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.xd.intl.common.base.Lang;

import java.util.Locale;

/**
 * The SDK's language, and its resources looked up by name (the SDK ships inside the game's package).
 * Strings come in the SDK's language, whatever the device's is.
 */
public enum Res {
    INSTANCE;

    /**
     * Stays -1 until init; any negative value lets the device's locale pick the language.
     */
    private volatile int lang = -1;

    public void init(@Lang.Type int lang) {
        this.lang = lang;
    }

    /**
     * "zh_CN"-style name of the SDK's language; until a game sets one, the device's.
     */
    public String getLang() {
        return Lang.langDefToLocale(langType());
    }

    private int langType() {
        // A language set by init wins. Otherwise the device locale is used, e.g. "zh_CN"; with no
        // country the key ends in "_", e.g. "en_".
        if (lang >= 0) {
            return lang;
        }
        Locale locale = Locale.getDefault();
        return Lang.getLangType(locale.getLanguage() + "_" + locale.getCountry());
    }

    public static String getStringValue(Context context, String name, Object... args) {
        // The configuration is copied so the caller's context is left as it was. The string is
        // then resolved in the SDK's language, not the device's.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Lang.createLocale(INSTANCE.langType()));
        Context localized = context.createConfigurationContext(configuration);
        return localized.getResources().getString(id(context, name, "string"), args);
    }

    public static int getLayoutId(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int getColor(Context context, String name) {
        return id(context, name, "color");
    }

    public static int dip2px(Context context, float dp) {
        // Rounded to the nearest pixel: 10dp at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app's package.
     */
    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
