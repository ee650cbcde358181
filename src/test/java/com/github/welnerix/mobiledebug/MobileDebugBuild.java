package com.github.welnerix.mobiledebug;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The mobile-debug build's values, which the normal app's manifest does not carry: its meta-data
 * ({@code sce.mobile_debug}, {@code .environment}, {@code .themis}) and, when asked, its
 * application id, installed into Robolectric's package manager as that build would have them.
 */
final class MobileDebugBuild {
    private MobileDebugBuild() {
    }

    static Context install(Context base, String packageName, String environment, int themisToken) {
        ShadowPackageManager packages = shadowOf(base.getPackageManager());
        // The app's own package is already registered. Only another package name gets a new
        // record, with version code 7.
        PackageInfo info = packages.getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.setLongVersionCode(7);
            packages.installPackage(info);
            // Fetched again after install so the meta-data lands on the record the package manager
            // returns.
            info = packages.getInternalMutablePackageInfo(packageName);
        }
        Bundle meta = new Bundle();
        meta.putBoolean("sce.mobile_debug", true);
        meta.putString(MobileDebugUpdatePolicy.ENVIRONMENT_KEY, environment);
        meta.putInt("sce.mobile_debug.themis", themisToken);
        info.applicationInfo.metaData = meta;
        // For another package, the returned context reports that name, so code reading
        // getPackageName sees the other build's id.
        return packageName.equals(base.getPackageName()) ? base : new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    /** The app's own package with the mobile-debug meta-data (environment alpha). */
    static Context install(Context base) {
        return install(base, base.getPackageName(), "alpha", 0);
    }
}
