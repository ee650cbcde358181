/*
 * Checks that MobileDebugUpdatePolicy refuses a release whose signer differs from its SIGNER
 * constant, both when it parses a feed and when it verifies a downloaded candidate.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class MobileDebugUpdatePolicyTest {
    /**
     * Builds the feed JSON for version 42 of the alpha app, changing only signer_sha256. The
     * sha256 value is 64 characters long ("ab" repeated 32 times), which is the length of a hex
     * SHA-256 digest.
     */
    private static String release(String signer) {
        return "{\"schema\":1,\"app_id\":\"xd.sce.mobiledebug.alpha\",\"environment\":\"alpha\",\"version_code\":42,"
                + "\"bytes\":1000,\"sha256\":\"" + "ab".repeat(32) + "\",\"signer_sha256\":\"" + signer + "\","
                + "\"apk_url\":\"https://updates.example/mobile-debug/alpha/42/SCE-MobileDebug-42.apk\"}";
    }

    @Test
    public void aReleaseOrAnApkWithAnotherSignerIsRefused() throws Exception {
        MobileDebugUpdatePolicy.Release release = MobileDebugUpdatePolicy.parse(release(MobileDebugUpdatePolicy.SIGNER), "alpha");
        assertEquals(42, release.version);
        try {
            // A feed naming any other 64-character signer must make parse throw IOException. fail
            // runs only if parse returns.
            MobileDebugUpdatePolicy.parse(release("cd".repeat(32)), "alpha");
            fail("a feed naming another signer was accepted");
        } catch (IOException expected) {
        }
        try {
            // Package, environment and version 42 all match the parsed release, so the differing
            // signer digest is the only thing that can cause the refusal.
            MobileDebugUpdatePolicy.verifyCandidate(release, "xd.sce.mobiledebug.alpha", "alpha", 42, "cd".repeat(32));
            fail("an apk signed by another key was accepted");
        } catch (IOException expected) {
        }
    }
}
