package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Whole-process cold restart: hands off to MobileDebugRestartActivity in a fresh task, finishes
 * the calling task and kills the process. No-op when the debug meta-data flag is absent.
 */
public final class MobileDebugRestart {
    /** Manifest meta-data flag that marks the debug flavor. */
    public static final String META_DATA_FLAG = "sce.mobile_debug";

    private MobileDebugRestart() {
    }

    public static boolean isDebugFlavor(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing or false flag, or a missing package entry, is treated as not the debug
            // flavor.
            return appInfo.metaData != null && appInfo.metaData.getBoolean(META_DATA_FLAG, false);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** Fully tear down the calling task and kill the process. */
    public static void coldRestart(Activity activity) {
        if (!isDebugFlavor(activity)) {
            return;
        }
        Intent intent = new Intent(activity, MobileDebugRestartActivity.class);
        // Starts the relay in a fresh task that replaces any existing task, so none of the old
        // activities survive.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
        // The process is killed right after the relay start is requested; the relay itself then
        // restarts the entry activity in a new process.
        Process.killProcess(Process.myPid());
    }
}
