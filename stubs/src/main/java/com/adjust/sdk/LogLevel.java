// Stand-in for the Adjust 4.x SDK's log levels (an attribution service).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}
