package com.xd.intl.common.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Process-wide switches a game sets before init: debug logging, the target country or region,
 * the agreement UI and the name of the config file in assets.
 */
public class EnvHelper {
    /**
     * Volatile, so a value set before init is seen by whatever thread reads it later.
     */
    private static volatile boolean logDebuggable = false;
    private static volatile String targetCountryOrRegion;
    private static volatile boolean isAgreementUIEnable = true;
    private static volatile String configFileName = "XDConfig.json";

    public static boolean isLogDebuggable() {
        return logDebuggable;
    }

    public static void setLogDebuggable(boolean debuggable) {
        logDebuggable = debuggable;
    }

    /**
     * A debuggable app talks to the test backend, any other to the release one.
     */
    public static boolean isReleaseEnv() {
        Application app = LifeUtil.getApp();
        // With no app yet, this counts as release, so calls made before LifeUtil.init get the
        // release backend.
        return app == null || (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static String getTargetCountryOrRegion() {
        return targetCountryOrRegion;
    }

    public static void setTargetCountryOrRegion(String countryOrRegion) {
        targetCountryOrRegion = countryOrRegion;
    }

    public static boolean isAgreementUIEnable() {
        return isAgreementUIEnable;
    }

    public static void setAgreementUIEnable(boolean enable) {
        isAgreementUIEnable = enable;
    }

    public static String getConfigFileName() {
        return configFileName;
    }

    public static void updateConfigFileName(String fileName) {
        // Only reads after this call see the new name; a null name is stored as it is.
        configFileName = fileName;
    }
}
