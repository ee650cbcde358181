// Stand-in for the maker's common library: the table of hosts that the maker's SDKs redirect
// their requests to. The stand-ins send no requests; the table is only kept.
package com.tds.common.net.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HostReplaceUtil {
    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();
    private final Map<String, String> pairs = new LinkedHashMap<>();

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void addReplacedHostPair(String host, String replacement) {
        pairs.put(host, replacement);
    }
}
