// Stand-in for SDL's org.libsdl.app.SDL (the engine's fork, with a resource context and a resource
// error reporter): holds the contexts the engine reads; loads and binds nothing.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    public interface ResourceErrorReporter {
        void report(String path, String details);
    }

    private static Context context;
    private static Context resourceContext;
    private static ResourceErrorReporter resourceErrorReporter;

    /**
     * Empty; SDL's own setupJNI calls its native JNI setup functions.
     */
    public static void setupJNI() {
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }

    public static void setResourceContext(Context value) {
        resourceContext = value;
    }

    public static void setResourceErrorReporter(ResourceErrorReporter reporter) {
        resourceErrorReporter = reporter;
    }
}
