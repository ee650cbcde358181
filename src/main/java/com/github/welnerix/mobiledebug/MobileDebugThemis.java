/*
 * Sets up Themis crash reporting once per process, and only in a package that
 * MobileDebugUpdatePolicy accepts and whose metadata names both the environment and a token string
 * resource. initialize is synchronized and records its first attempt, so later calls just report
 * whether that attempt succeeded. A success stores the reported channel, which isActive and
 * channelOr read without locking. Each crash report's extra message is the native log snapshot
 * from logSnapshot.
 */
package com.github.welnerix.mobiledebug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tds.themis.Themis;
import com.tds.themis.ThemisCallBack;

import java.nio.charset.StandardCharsets;

import xd.sce.game.JniDiagnosticReporter;

/**
 * TDS Themis crash reporting for the dedicated MobileDebug APKs.
 *
 * Initialization is guarded by sce.mobile_debug.environment, the exact package
 * name and a token string resource named in the sce.mobile_debug.themis metadata.
 * Packages without these stay inert.
 */
public final class MobileDebugThemis {
    private static final String TAG = "MobileDebugThemis";
    /**
     * Volatile so that the unsynchronized readers see the value written inside initialize. It
     * stays null until every step of initialization has finished.
     */
    private static volatile String channel;
    private static boolean attempted;

    /** @return true when this build is allowed to submit MobileDebug diagnostics. */
    public static synchronized boolean initialize(Context context) {
        // Checked before attempted is set, so a rejected package never consumes the one attempt.
        if (!MobileDebugUpdatePolicy.isMobileDebugPackage(context.getPackageName()))
            return false;
        if (attempted)
            return channel != null;
        // Set before the checks below, so a failed first attempt is not retried and later calls
        // return false.
        attempted = true;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = info.metaData;
            if (metadata == null)
                return false;
            String environment = metadata.getString(MobileDebugUpdatePolicy.ENVIRONMENT_KEY, "");
            if (!context.getPackageName().equals(
                    MobileDebugUpdatePolicy.applicationId(environment)))
                return false;
            // Bundle.getInt returns 0 when the key is absent, which is handled the same as no
            // token.
            int tokenResource = metadata.getInt("sce.mobile_debug.themis");
            if (tokenResource == 0)
                return false;
            String token = context.getString(tokenResource).trim();
            if (token.isEmpty())
                return false;

            // Captured before initAll so that the later comparison can tell whether initAll
            // installed its own handler.
            Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Themis.setCallback(new ThemisCallBack() {
                @Override
                public void onHandleThemisState(int code, String message) {}

                @Override
                public String getExtraMessage() {
                    // Attaches the native log snapshot to each report, or "" when the native
                    // method is unavailable.
                    return logSnapshot();
                }

                @Override
                public String getExceptionMessage() {
                    return "";
                }

                @Override
                public String getExtraMessageEx(String message) {
                    return message;
                }
            });
            // initJava is only called when initAll has not already replaced
            // the default uncaught exception handler.
            Themis.initAll(token);
            String reportedChannel = "mobiledebug." + environment;
            Themis.addCustomField("product", "mobiledebug");
            Themis.addCustomField("apk_environment", environment);
            Themis.addCustomField("apk_package", context.getPackageName());
            Themis.addCustomField("apk_version_code",
                    Long.toString(MobileDebugApkIdentity.version(context)));
            Themis.addCustomField("channel", reportedChannel);
            if (Thread.getDefaultUncaughtExceptionHandler() == previous)
                Themis.initJava(true);
            // Assigned only after every custom field is added, so a throw earlier leaves isActive
            // false.
            channel = reportedChannel;
            // Buffered JNI diagnostics are released only once Themis is live.
            JniDiagnosticReporter.markReady();
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException
                | LinkageError error) {
            // Logs only the exception's class name. A bad resource id, a missing Themis class or a
            // runtime failure all end here.
            Log.d(TAG, "Themis initialization unavailable: " + error.getClass()
                    .getSimpleName());
            return false;
        }
    }

    public static boolean isActive() {
        return channel != null;
    }

    public static String channelOr(String fallback) {
        String active = channel;
        return active == null ? fallback : active;
    }

    public static String logSnapshot() {
        try {
            byte[] snapshot = nativeLogSnapshot();
            return snapshot == null ? "" : new String(snapshot, StandardCharsets.UTF_8);
        } catch (UnsatisfiedLinkError error) {
            return "";
        }
    }

    private static native byte[] nativeLogSnapshot();
}
