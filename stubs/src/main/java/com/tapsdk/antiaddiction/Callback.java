// Stand-in for the maker's anti-addiction SDK: the answer of a request.
package com.tapsdk.antiaddiction;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
