// Stand-in for Google Play services tasks: a finished task holding a result or the exception that
// ended it.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isCanceled() {
        return false;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * On failure gives null; Google's throws.
     */
    public TResult getResult() {
        return result;
    }
}
