package com.xd.intl.common.utils;

import java.util.HashMap;
import java.util.Map;

public class CheckClickHelper {
    //Last click time per call site; cleared once it holds more than 1000 entries.
    private static Map<String, Long> records = new HashMap<>();

    /**
     * The caller's source file name and line number form the key, so separate call sites are
     * throttled separately. Not synchronized; intended for use on one thread.
     */
    public static boolean isFastDoubleClick() {
        // Clearing everything at once keeps the map bounded, at the cost of missing one double
        // click just after the reset.
        if (records.size() > 1000) {
            records.clear();
        }
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];//StackTraceElement[1] is the caller of this function.
        String recordKey = stackTraceElement.getFileName() + stackTraceElement.getLineNumber();
        Long lastTime = records.get(recordKey);
        long thisTime = System.currentTimeMillis();
        records.put(recordKey, thisTime);
        long diff = 0L;
        if (lastTime != null) {
            diff = thisTime - lastTime;
        } else {
            diff = thisTime - 0L;
        }
        // The first call compares against time 0, so diff is large and returns false. Only a
        // repeat within 1 to 499 ms counts as a fast double click; an equal timestamp does not.
        return 0 < diff && diff < 500L;
    }
}
