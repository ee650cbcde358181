/*
 * Inflates the two generated view bindings in a Robolectric application and checks that each
 * binding's fields point at views in the inflated layout. It also checks the app name string
 * resource.
 */
package xd.sce.box.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    @Test
    public void bindingsInflateTheRealLayoutsThroughTheCommittedR() {
        Application app = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(app);

        ActivityLauncherBinding launcher = ActivityLauncherBinding.inflate(inflater);
        assertEquals(android.R.id.list, launcher.list.getId());
        // The list must be a direct child of the launcher binding's root view.
        assertSame(launcher.getRoot(), launcher.list.getParent());

        LauncherListItemBinding item = LauncherListItemBinding.inflate(inflater);
        // In the list item layout, the root view is itself the text1 view.
        assertSame(item.getRoot(), item.text1);
        assertEquals("SCE Box", app.getString(xd.sce.box.R.string.app_name));
    }
}
