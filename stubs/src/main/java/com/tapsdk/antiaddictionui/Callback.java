// Stand-in for the maker's anti-addiction UI kit: the answer of a request.
package com.tapsdk.antiaddictionui;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
