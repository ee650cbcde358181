package com.xd.intl.common.net.error;

import com.taptap.skynet.error.ErrorHandler;
import com.xd.intl.common.base.XDGError;

public class ErrorHandlerImpl implements ErrorHandler {

    @Override
    public void error(Throwable throwable) {
        // The result is discarded, so this handler does not distinguish or act on any error type.
        final boolean isXdgError = throwable instanceof XDGError;
    }
}
