package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

/**
 * One answer: a result with a null error, or a null result with the error.
 */
public interface Callback<T> {
    /**
     * A null error is how success is signalled, so check error first.
     */
    void onCallback(T result, XDGError error);
}
