// Stand-in for SDL's org.libsdl.app.SDLActivity: a plain Activity that hands out the context SDL
// holds; it loads no native library and starts no engine thread.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;

public class SDLActivity extends Activity {
    public static Context getContext() {
        return SDL.getContext();
    }
}
