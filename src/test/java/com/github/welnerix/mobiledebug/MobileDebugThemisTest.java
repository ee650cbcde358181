/*
 * Checks that MobileDebugThemis starts crash reporting only for a context from the mobile-debug
 * build, and checks what it records. The test first installs the plain build and expects
 * initialize to refuse and leave the Themis key unset. It then installs an alpha debug build and
 * expects the key, the callback and the custom fields to be filled. Because MobileDebugThemis
 * keeps its per-process state in static fields, an @After step resets them and Themis after each
 * test.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tds.themis.Themis;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugThemisTest {
    /** MobileDebugThemis tries once per process: forget it so other tests see a fresh process. */
    @After
    public void newProcess() throws Exception {
        // The fields are looked up by name, so renaming either one in MobileDebugThemis makes
        // getDeclaredField throw NoSuchFieldException here. Resetting attempted to false and
        // channel to null lets initialize take its first-attempt path again.
        for (String name : new String[] {"attempted", "channel"}) {
            Field field = MobileDebugThemis.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("attempted") ? (Object) false : null);
        }
        Themis.reset();
    }

    @Test
    public void crashReportingRunsOnlyInTheMobileDebugBuild() {
        Context app = RuntimeEnvironment.getApplication();
        MobileDebugBuild.install(app);
        // With only the plain build installed, initialize returns false and sets no key, and
        // channelOr falls back to its argument.
        assertFalse(MobileDebugThemis.initialize(app));
        assertNull(Themis.key);
        assertEquals("store", MobileDebugThemis.channelOr("store"));

        // This overload takes a package name, an environment and an app-name resource, and it
        // returns the context that initialize accepts. The asserted key is that app name, and
        // apk_version_code is expected to be 7.
        Context debug = MobileDebugBuild.install(app, "xd.sce.mobiledebug.alpha", "alpha",
                xd.sce.box.R.string.app_name);
        assertTrue(MobileDebugThemis.initialize(debug));
        assertEquals(app.getString(xd.sce.box.R.string.app_name), Themis.key);
        assertNotNull(Themis.callback);
        assertEquals("mobiledebug.alpha", Themis.customFields.get("channel"));
        assertEquals("xd.sce.mobiledebug.alpha", Themis.customFields.get("apk_package"));
        assertEquals("7", Themis.customFields.get("apk_version_code"));
        // Once initialize has succeeded, channelOr returns the recorded channel and ignores its
        // fallback.
        assertEquals("mobiledebug.alpha", MobileDebugThemis.channelOr("store"));
    }
}
