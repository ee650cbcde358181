package com.xd.intl.common.callback;

/**
 * A callback that is also told when the request starts.
 */
public abstract class CallbackStub<T> implements Callback<T> {
    /**
     * Does nothing by default; override it only where the start matters.
     */
    public void onStart() {
    }
}
