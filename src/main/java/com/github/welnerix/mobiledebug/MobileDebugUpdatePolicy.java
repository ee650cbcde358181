/*
 * Checks an update manifest's JSON against the running environment and turns it into a Release,
 * then checks a downloaded APK file and an installed candidate against that Release. parse runs
 * first and is the only way to create a Release, because its constructor is private. verifyFile
 * then compares the file's size and SHA-256 with the Release. verifyCandidate compares the package
 * name, environment, version and signer that the caller supplies. applicationId maps each
 * environment to its package id, and metadataUrl decides which environments have an update feed at
 * all.
 */
package com.github.welnerix.mobiledebug;

import java.io.File;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;

public final class MobileDebugUpdatePolicy {
    public static final String ENVIRONMENT_KEY = "sce.mobile_debug.environment";
    public static final String APP_ID = "xd.sce.mobiledebug";
    public static final String SIGNER = "b97761075eb7f63bbc5291f27109bb8dda3c120fc89955ee9e170ac07fbf93fb";
    private static final String BASE = "https://updates.example/mobile-debug/";

    public static Release parse(String json, String environment) throws java.io.IOException {
        // Called only for its check: any environment other than alpha or pd throws here, before
        // the JSON is read.
        metadataUrl(environment);
        try {
            Map<String, Object> o = MobileDebugJson.parseObject(json);
            // schema must be exactly 1. applicationId throws IllegalArgumentException for an
            // unknown environment, which the catch below wraps.
            if (number(o, "schema") != 1 || !applicationId(environment).equals(o.get("app_id"))
                    || !environment.equals(o.get("environment")))
                throw new java.io.IOException("更新清单的环境或包名不匹配");
            long version = number(o, "version_code"), bytes = number(o, "bytes");
            // The version cap of 2,100,000,000 keeps the value below Integer.MAX_VALUE, so the int
            // cast in MobileDebugUpdates cannot overflow. Sizes may run up to 4 GiB inclusive.
            if (version < 1 || version > 2_100_000_000L || bytes < 1 || bytes > 4_294_967_296L)
                throw new java.io.IOException("更新清单的版本或大小无效");
            String sha256 = string(o, "sha256"), signer = string(o, "signer_sha256");
            // Only lowercase hex is accepted, because verifyFile compares it against lowercase
            // output from hex.
            if (!sha256.matches("[0-9a-f]{64}") || !SIGNER.equals(signer))
                throw new java.io.IOException("更新清单的校验值或签名不匹配");
            // For example, environment alpha with version 42 gives BASE +
            // "alpha/42/SCE-MobileDebug-42.apk". The manifest's apk_url must equal this string
            // exactly.
            String name = "SCE-MobileDebug-" + version + ".apk",
                    expected = BASE + environment + "/" + version + "/" + name,
                    apkUrl = string(o, "apk_url");
            // URI.create throws IllegalArgumentException on a malformed URL, and the catch below
            // turns it into an IOException.
            if (!expected.equals(apkUrl) || !"https".equals(URI.create(apkUrl).getScheme()))
                throw new java.io.IOException("更新地址必须属于当前发行环境的固定版本");
            return new Release(environment, apkUrl, sha256, signer, version, bytes);
        } catch (MobileDebugError | IllegalArgumentException e) {
            // Parser and argument errors are rewrapped, so callers handle a single IOException
            // type.
            throw new java.io.IOException("更新清单无效", e);
        }
    }

    public static String digest(byte[] bytes) throws java.io.IOException {
        try {
            // Returns 64 lowercase hex characters, the same format as Release.sha256.
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    public static void verifyFile(File file, Release release) throws java.io.IOException {
        // The size is checked before any hashing, so a file of the wrong length is never read.
        if (!file.isFile() || file.length() != release.bytes)
            throw new java.io.IOException("更新包大小不匹配");
        try {
            MessageDigest h = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                for (int r; (r = in.read(b)) != -1; ) {
                    // The interrupt flag is checked once per 64 KiB chunk, so a cancelled thread
                    // stops mid-file.
                    if (Thread.currentThread().isInterrupted())
                        throw new java.io.IOException("更新校验已取消");
                    h.update(b, 0, r);
                }
            }
            if (!hex(h.digest()).equals(release.sha256))
                throw new java.io.IOException("更新包 SHA256 不匹配");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    public static void verifyCandidate(Release release, String packageName, String environment,
            long version, String signer) throws java.io.IOException {
        // Any single mismatch among package, environment, version or signer rejects the candidate.
        if (!applicationId(release.environment).equals(packageName)
                || !release.environment.equals(environment) || version != release.version
                || !release.signerSha256.equals(signer))
            throw new java.io.IOException("更新包的环境、包名、版本或签名不匹配");
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
        return s.toString();
    }

    private static long number(Map<String, Object> o, String name) throws java.io.IOException {
        Object v = o.get(name);
        // Only Integer or Long values pass; null, strings and any other Number type are rejected.
        if (!(v instanceof Long) && !(v instanceof Integer))
            throw new java.io.IOException("更新清单缺少整数 " + name);
        return ((Number) v).longValue();
    }

    private static String string(Map<String, Object> o, String name) throws java.io.IOException {
        Object v = o.get(name);
        if (!(v instanceof String))
            throw new java.io.IOException("更新清单缺少字符串 " + name);
        return (String) v;
    }

    /**
     * pd maps to APP_ID itself, while master and alpha append their name, for example APP_ID +
     * ".alpha".
     */
    public static String applicationId(String environment) {
        if ("pd".equals(environment))
            return APP_ID;
        if ("master".equals(environment) || "alpha".equals(environment))
            return APP_ID + "." + environment;
        throw new IllegalArgumentException("Unknown mobile debug environment");
    }

    /**
     * Accepts only the exact application ids of the known environments, not
     * any id that merely shares the prefix.
     */
    public static boolean isMobileDebugPackage(String packageName) {
        return APP_ID.equals(packageName) || applicationId("alpha").equals(packageName)
                || applicationId("master").equals(packageName);
    }

    /**
     * Only alpha and pd have a feed. master and unknown environments throw here, which callers use
     * to disable updates.
     */
    public static String metadataUrl(String environment) throws java.io.IOException {
        if (!"alpha".equals(environment) && !"pd".equals(environment))
            throw new java.io.IOException("此开发版没有公开更新源，请使用同环境构建产物");
        return BASE + environment + "/latest.json";
    }

    /**
     * Holds the fields that parse has already checked.
     */
    public static final class Release {
        public final String environment;
        public final String apkUrl;
        public final String sha256;
        public final String signerSha256;
        public final long version;
        public final long bytes;

        private Release(String environment, String apkUrl, String sha256, String signerSha256,
                long version, long bytes) {
            this.environment = environment;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.signerSha256 = signerSha256;
            this.version = version;
            this.bytes = bytes;
        }

        public boolean isNewerThan(long installedVersion) {
            // The comparison is strict, so a release with the same version as the installed one is
            // not offered.
            return version > installedVersion;
        }
    }
}
