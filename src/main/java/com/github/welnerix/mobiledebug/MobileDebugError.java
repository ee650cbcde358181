package com.github.welnerix.mobiledebug;

/** Failure in the mobile debug flow, carrying a machine-readable code. */
public class MobileDebugError extends Exception {
    private final String code;

    public MobileDebugError(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Errors built with this constructor get the generic code "error".
     */
    public MobileDebugError(String message) {
        this("error", message);
    }

    public String code() {
        return code;
    }
}
