package com.xd.intl.common.net.error;

import com.taptap.skynet.error.ErrorHandler;

public class ErrorHandlerImpl implements ErrorHandler {

    @Override
    public void error(Throwable throwable) {
        // Each call's error still reaches its subscriber; the handler does nothing more.
    }
}
