// Stand-in for the TDS Themis crash-reporting SDK (not served): called members only. It sends
// nothing; it keeps the key, the callback, the custom fields and each report, so a caller can see
// what the crash reporter received.
package com.tds.themis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Themis {
    /** One custom exception report, with the callback's extra message taken when it was made. */
    public static final class Report {
        public final String exceptionType, reason, message, crashLog, extraMessage;

        Report(String exceptionType, String reason, String message, String crashLog, String extraMessage) {
            this.exceptionType = exceptionType;
            this.reason = reason;
            this.message = message;
            this.crashLog = crashLog;
            this.extraMessage = extraMessage;
        }
    }

    public static volatile String key;
    public static volatile ThemisCallBack callback;
    public static volatile boolean javaCrashes;
    public static final Map<String, String> customFields = new ConcurrentHashMap<>();
    public static final List<Report> reports = new CopyOnWriteArrayList<>();

    private Themis() {
    }

    public static void initAll(String appKey) {
        key = appKey;
    }

    public static void initJava(boolean enable) {
        javaCrashes = enable;
    }

    public static void setCallback(ThemisCallBack themisCallBack) {
        callback = themisCallBack;
    }

    public static void addCustomField(String name, String value) {
        customFields.put(name, value);
    }

    public static void ReportCustomExceptionEx(String exceptionType, String reason, String message,
            boolean fatal, String crashLog, int crashLogLength) {
        ThemisCallBack current = callback;
        reports.add(new Report(exceptionType, reason, message,
                crashLog.substring(0, Math.min(crashLogLength, crashLog.length())),
                current == null ? "" : current.getExtraMessage()));
    }

    /** Forgets everything recorded (a process restart, for a test). */
    public static void reset() {
        key = null;
        callback = null;
        javaCrashes = false;
        customFields.clear();
        reports.clear();
    }
}
