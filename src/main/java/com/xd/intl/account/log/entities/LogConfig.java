package com.xd.intl.account.log.entities;

import java.util.Map;

/**
 * Where a topic's log messages go and how many are uploaded together.
 */
public class LogConfig {
    public String topic;
    public String source;
    public Map<String, String> tagsMap;
    public int sdkVersionCode;
    public String sdkVersionName;
    public int groupSize;
}
