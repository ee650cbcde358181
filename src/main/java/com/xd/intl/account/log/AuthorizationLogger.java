package com.xd.intl.account.log;

import com.xd.intl.common.utils.TDSLogger;

/**
 * Log of the third-party authorization steps.
 */
public class AuthorizationLogger {

    public static void i(String message) {
        // Goes to the common TDS log at info level.
        TDSLogger.i(message);
    }
}
