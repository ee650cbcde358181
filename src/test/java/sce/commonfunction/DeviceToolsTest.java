/*
 * Checks that DeviceTools.getSafeInsets returns the display cutout's insets. The test installs a
 * top and bottom cutout into the window's insets state, makes the view root rebuild its window
 * insets, and then compares the returned left, top, right and bottom values.
 */
package sce.commonfunction;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
    @Test
    public void safeInsetsAreTheDisplayCutoutInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The window manager reports a notch 80 px high at the top and a 20 px cutout at the bottom.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // The display frame gives the screen's bottom edge, so the bottom cutout rectangle covers
        // the last 20 px of whatever screen size Robolectric uses.
        Rect frame = root.getInsetsController().getState().getDisplayFrame();
        root.getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 20), null, new Rect(100, 0, 220, 80), null, new Rect(100, frame.bottom - 20, 220, frame.bottom)));
        // The view root is asked by reflection to build its window insets with the flag set to
        // true, so the cutout set above is part of the insets before DeviceTools reads them.
        ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ClassParameter.from(boolean.class, true));
        // The expected array keeps the left, top, right, bottom order of Insets.of(0, 80, 0, 20).
        assertArrayEquals(new int[] {0, 80, 0, 20}, DeviceTools.getSafeInsets(activity, 0));
    }
}
