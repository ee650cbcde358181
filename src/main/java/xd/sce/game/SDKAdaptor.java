/*
 * Declares the SDK hooks a concrete launcher must implement on top of CELauncher, plus native
 * methods that return init, login, logout and exit results to engine code.
 */
package xd.sce.game;

import com.github.welnerix.launcher.CELauncher;

public abstract class SDKAdaptor extends CELauncher {
    abstract public void initSDK(String gamecode);

    abstract public void uninitSDK();
    abstract public void loginSDK();
    abstract public void logoutSDK();

    public void setSilentLoginSDK(boolean silent) {

    }

    public native void nativeInitResult(int ret);
    public native void nativeLoginResult(int ret, String openId, String token);
    public native void nativeLogoutResult(int ret);
    public native void nativeExitResult(int ret);
}
