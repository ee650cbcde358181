// Stand-in for the SCE engine (the native library with Lua on top): it records what Java hands the
// engine, Lua events by their name and native calls by the method's name, and holds what the
// engine answers (its log snapshot and the extra message for crash reports). Its shadows implement
// the project's native methods under Robolectric.
package sce.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SCEEngine {
    public static final List<String[]> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile String extraMessage = "";
    public static volatile String logSnapshot = "";

    private SCEEngine() {
    }

    static void record(String... call) {
        calls.add(call);
    }

    // The latest call or Lua event of that name, {name, arguments...}, or null.
    public static String[] last(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) return calls.get(i);
            }
        }
        return null;
    }

    public static void reset() {
        calls.clear();
        extraMessage = "";
        logSnapshot = "";
    }
}
