/*
 * Checks normalizeBaseUrl: a trailing slash is dropped even for a one-letter host, and a scheme
 * with no host fails with the bad_url error code.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MobileDebugContentClientTest {
    @Test
    public void normalizeBaseUrlKeepsAOneLetterHostAndRejectsABareScheme() throws Exception {
        assertEquals("http://a", MobileDebugContentClient.normalizeBaseUrl("http://a/"));
        try {
            MobileDebugContentClient.normalizeBaseUrl("https://");
            fail("bare scheme accepted");
        } catch (MobileDebugError e) {
            assertEquals("bad_url", e.code());
        }
    }
}
