// Stand-in for the maker's network library: the hook that hears every failed request.
package com.taptap.skynet.error;

public interface ErrorHandler {
    void error(Throwable throwable);
}
