// Engine stand-in (see SCEEngine): the SDK results that xd.sce.game.SDKAdaptor reports to the engine.
package sce.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "xd.sce.game.SDKAdaptor", isInAndroidSdk = false)
public class ShadowSDKAdaptor extends ShadowCELauncher {
    @Implementation
    protected void nativeInitResult(int ret) {
        SCEEngine.record("nativeInitResult", String.valueOf(ret));
    }

    @Implementation
    protected void nativeLoginResult(int ret, String openId, String token) {
        SCEEngine.record("nativeLoginResult", String.valueOf(ret), openId, token);
    }

    @Implementation
    protected void nativeLogoutResult(int ret) {
        SCEEngine.record("nativeLogoutResult", String.valueOf(ret));
    }

    @Implementation
    protected void nativeExitResult(int ret) {
        SCEEngine.record("nativeExitResult", String.valueOf(ret));
    }
}
