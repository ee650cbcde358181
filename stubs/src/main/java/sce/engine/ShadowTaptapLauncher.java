// Engine stand-in (see SCEEngine): the extra message TaptapLauncher's own native hands to Themis.
package sce.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.sdk.taptap.TaptapLauncher", isInAndroidSdk = false)
public class ShadowTaptapLauncher extends ShadowSCEGameLauncher {
    @Implementation
    public String themisGetExtraMessage() {
        return SCEEngine.extraMessage;
    }
}
