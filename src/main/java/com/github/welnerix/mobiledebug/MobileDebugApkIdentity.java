/*
 * Checks a downloaded update APK before it is installed. The installed app's package name,
 * environment metadata and version code must fit the release, and the file must pass the policy's
 * file check. The archive's package name, environment, version and single signer digest then go to
 * verifyCandidate. Last, the installed app's own signer must equal the release signer. The private
 * helpers read the environment from manifest metadata, pick the long or int version code by SDK
 * level, and hash exactly one signing certificate.
 */
package com.github.welnerix.mobiledebug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/** Reads and verifies self-update APK identity against the current signed release. */
public final class MobileDebugApkIdentity {
    public static String environment(Context context) throws PackageManager.NameNotFoundException {
        return environment(context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA));
    }

    private static String environment(ApplicationInfo application) {
        // A missing ApplicationInfo or metadata bundle reads as an empty environment instead of
        // throwing.
        return application == null || application.metaData == null
                ? "" : application.metaData.getString(MobileDebugUpdatePolicy.ENVIRONMENT_KEY, "");
    }

    public static long version(Context context) throws PackageManager.NameNotFoundException {
        return version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    private static long version(PackageInfo packageInfo) {
        // From API 28 the long version code is used; older devices only expose the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    public static void verify(Context context, File apk, MobileDebugUpdatePolicy.Release release)
            throws IOException, PackageManager.NameNotFoundException {
        // The installed app is checked first, so a wrong package, environment or an update that is
        // not newer fails before any file work.
        if (!MobileDebugUpdatePolicy.applicationId(release.environment).equals(context.getPackageName())
                || !release.environment.equals(environment(context))
                || !release.isNewerThan(version(context))) {
            throw new IOException("当前安装的发行环境或版本不允许此更新");
        }
        MobileDebugUpdatePolicy.verifyFile(apk, release);
        // Both lookups use the same flags, so metadata and signers come from the same kind of
        // query; GET_SIGNING_CERTIFICATES exists only from API 28.
        int flags = PackageManager.GET_META_DATA
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        PackageInfo candidate = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        // getPackageArchiveInfo returns null when the archive cannot be parsed.
        if (candidate == null) throw new IOException("无法读取更新包");
        MobileDebugUpdatePolicy.verifyCandidate(release,
                candidate.packageName,
                environment(candidate.applicationInfo),
                version(candidate),
                signer(candidate));
        // The update is accepted only onto an install whose own signer digest equals the release
        // signer.
        if (!release.signerSha256.equals(signer(current))) {
            throw new IOException("当前应用的正式签名不匹配");
        }
    }

    private static String signer(PackageInfo packageInfo) throws IOException {
        Signature[] certificates;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            certificates = packageInfo.signingInfo == null
                    ? null : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            certificates = packageInfo.signatures;
        }
        // Zero or several signers are rejected, so exactly one certificate digest is ever
        // compared.
        if (certificates == null || certificates.length != 1) {
            throw new IOException("签名数量不匹配");
        }
        return MobileDebugUpdatePolicy.digest(certificates[0].toByteArray());
    }
}
