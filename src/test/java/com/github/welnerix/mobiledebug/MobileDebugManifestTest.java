/*
 * Checks MobileDebugManifest.parse on JSON built from a fixed 64-hex content id and one shared
 * 64-hex sha256. Two distinct entries are kept, and totalSize is the sum of their sizes (3 + 4 =
 * 7). Listing the same path twice fails with duplicate_path.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MobileDebugManifestTest {
    private static final String CONTENT_ID = "ab".repeat(32);
    private static final String SHA = "cd".repeat(32);

    /**
     * The content id in the JSON matches the expected id passed to parse, so only the file list
     * varies.
     */
    private static String manifest(String files) {
        return "{\"protocol_version\":1,\"content_id\":\"" + CONTENT_ID + "\",\"project_id\":\"p\","
                + "\"api_version\":\"1\",\"profile\":\"quick\",\"files\":[" + files + "]}";
    }

    private static String file(String path, long size) {
        return "{\"path\":\"" + path + "\",\"size\":" + size + ",\"sha256\":\"" + SHA + "\"}";
    }

    @Test
    public void parseKeepsEntriesAndRejectsADuplicatePath() throws Exception {
        MobileDebugManifest parsed = MobileDebugManifest.parse(manifest(file("a/b.lua", 3) + "," + file("c.bin", 4)), CONTENT_ID);
        assertEquals(2, parsed.files.size());
        assertEquals(7L, parsed.totalSize);

        try {
            MobileDebugManifest.parse(manifest(file("a/b.lua", 3) + "," + file("a/b.lua", 3)), CONTENT_ID);
            fail("duplicate accepted");
        } catch (MobileDebugError e) {
            assertEquals("duplicate_path", e.code());
        }
    }
}
