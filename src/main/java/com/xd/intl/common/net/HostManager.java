package com.xd.intl.common.net;

import android.text.TextUtils;

import com.taptap.skynet.okhttp3.HttpUrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the SDK's requests go. Each request keeps its own host unless a host is set here: then
 * every request of the SDK (API, region lookup, cloud log) goes to that scheme, host and port
 * instead, for example a backend on this machine. Hosts also carry a weight that failed calls
 * lower and completed calls restore.
 */
public class HostManager {
    private static final int FULL_WEIGHT = 10;
    private static final HostManager INSTANCE = new HostManager();

    private final Map<String, Integer> hostWeights = new ConcurrentHashMap<>();
    private volatile HttpUrl host;

    public static HostManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every host of a newly built client starts at full weight.
     */
    public void init(boolean isRelease) {
        hostWeights.clear();
    }

    /**
     * Points every request at baseUrl (such as "http://127.0.0.1:8080"); null or empty keeps each
     * request's own host.
     */
    public void setHost(String baseUrl) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, and then the previous
        // host stays.
        host = TextUtils.isEmpty(baseUrl) ? null : HttpUrl.get(baseUrl);
    }

    public HttpUrl replaceHost(HttpUrl url) {
        // Read once into a local, so a concurrent setHost cannot change the host halfway through
        // the rewrite.
        HttpUrl target = host;
        if (target == null) {
            return url;
        }
        // Only scheme, host and port change; a path and query such as /v1/user?id=1 stay as they
        // were.
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    private int getWeight(String host) {
        Integer weight = hostWeights.get(host);
        return weight == null ? FULL_WEIGHT : weight;
    }

    public void reduceWeight(String host) {
        // Drops by one per failure and stops at 0; an unseen host starts at 10, so its first
        // failure stores 9.
        hostWeights.put(host, Math.max(0, getWeight(host) - 1));
    }

    public void resetHostWeight(String host) {
        // Removing the entry puts the host back at full weight.
        hostWeights.remove(host);
    }
}
