// Stand-in for the LeanCloud cloud (the maker's service behind cn.leancloud), in process, no
// network: each user's data (its authData per platform) and the session tokens that the account
// backend's /api/login/v1/syn issued. The account backend fills it as users sign in and bind; the
// cn.leancloud stand-ins read and write a user's data only with a session token issued for that
// user (else an LCException). They reach the store of the account backend made last.
package com.xd.intl.stub.backend;

import cn.leancloud.LCException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class LeanCloudStore {
    private static volatile LeanCloudStore cloud;

    /** LeanCloud session token -> user id. */
    public final Map<String, String> sessionTokens = new ConcurrentHashMap<>();
    /** User id -> platform -> that sign-in's auth data. */
    public final Map<String, Map<String, Map<String, Object>>> authData = new ConcurrentHashMap<>();

    private LeanCloudStore() {
    }

    /** A new, empty cloud, the one that the cn.leancloud stand-ins reach from now on. */
    static LeanCloudStore start() {
        return cloud = new LeanCloudStore();
    }

    /** Sets the user's auth data of one platform. */
    public void link(String userId, String platform, Map<String, Object> fields) {
        authData.computeIfAbsent(userId, id -> new ConcurrentHashMap<>()).put(platform, new HashMap<>(fields));
    }

    /** The user's data as the cloud answers a fetch: its objectId and a copy of its authData. */
    public static Map<String, Object> fetch(String userId, String sessionToken) throws LCException {
        Map<String, Object> platforms = new HashMap<>();
        session(userId, sessionToken).authData.getOrDefault(userId, Map.of())
                .forEach((platform, fields) -> platforms.put(platform, new HashMap<>(fields)));
        Map<String, Object> data = new HashMap<>();
        data.put("objectId", userId);
        data.put("authData", platforms);
        return data;
    }

    public static void associate(String userId, String sessionToken, String platform, Map<String, Object> fields)
            throws LCException {
        session(userId, sessionToken).link(userId, platform, fields);
    }

    private static LeanCloudStore session(String userId, String sessionToken) throws LCException {
        LeanCloudStore store = cloud;
        if (store == null || sessionToken == null || !Objects.equals(store.sessionTokens.get(sessionToken), userId)) {
            throw new LCException("invalid session token for user " + userId);
        }
        return store;
    }
}
