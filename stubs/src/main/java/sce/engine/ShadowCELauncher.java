// Engine stand-in (see SCEEngine): CELauncher's native Lua event channel.
package sce.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.github.welnerix.launcher.CELauncher", isInAndroidSdk = false)
public class ShadowCELauncher extends ShadowActivity {
    @Implementation
    protected void onJsonEvent(String name, String json) {
        SCEEngine.record(name, json);
    }
}
