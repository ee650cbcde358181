// Engine stand-in (see SCEEngine): the engine's log snapshot that mobile debug attaches to reports.
package sce.engine;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.github.welnerix.mobiledebug.MobileDebugThemis", isInAndroidSdk = false)
public class ShadowMobileDebugThemis {
    @Implementation
    protected static byte[] nativeLogSnapshot() {
        return SCEEngine.logSnapshot.getBytes(StandardCharsets.UTF_8);
    }
}
