package com.xd.intl.common.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.tds.common.bridge.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XDGCoreServiceLoadingTest {

    @Test
    public void showLoadingAndHideLoadingThroughTheBridge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        bridge.register(new XDGCoreServiceImpl());

        bridge.call("{\"service\":\"XDGCoreService\",\"method\":\"showLoading\"}", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertTrue(loading.isShowing());
        assertFalse(shadowOf(loading).isCancelable());

        bridge.call("{\"service\":\"XDGCoreService\",\"method\":\"hideLoading\"}", null);
        assertFalse(loading.isShowing());

        // A loading that nobody hides closes by itself after its time-out.
        bridge.call("{\"service\":\"XDGCoreService\",\"method\":\"showLoading\"}", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
