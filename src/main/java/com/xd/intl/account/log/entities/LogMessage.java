package com.xd.intl.account.log.entities;

/**
 * One log line waiting for upload under its topic's config.
 */
public class LogMessage {
    public final LogConfig logConfig;
    public final String message;
    public final String customTag;

    public LogMessage(LogConfig logConfig, String message, String customTag) {
        // Keeps the given config object itself, so messages of one topic share it.
        this.logConfig = logConfig;
        this.message = message;
        this.customTag = customTag;
    }
}
