// Stand-in for the maker's login tracker: records the authorization events in memory and sends
// nothing.
package com.tapsdk.bootstrap.tracker;

import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each method appends one fixed name to EVENTS; authorizationOpen and authorizationBack ignore the
 * event objects they get, and only a failure's message is kept.
 */
public final class LoginTrackerHelper {

    /** The recorded events, oldest first, e.g. "authorizationStart", "authorizationFail:reason". */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private LoginTrackerHelper() {
    }

    public static void authorizationStart() {
        EVENTS.add("authorizationStart");
    }

    public static void authorizationSuccess() {
        EVENTS.add("authorizationSuccess");
    }

    public static void authorizationCancel() {
        EVENTS.add("authorizationCancel");
    }

    public static void authorizationFail(String message) {
        EVENTS.add("authorizationFail:" + message);
    }

    public static void authorizationOpen(AuthorizationOpenEvent event) {
        EVENTS.add("authorizationOpen");
    }

    public static void authorizationBack(AuthorizationBackEvent event) {
        EVENTS.add("authorizationBack");
    }

    public static void authorizationToken() {
        EVENTS.add("authorizationToken");
    }

    public static void authorizationProfile() {
        EVENTS.add("authorizationProfile");
    }
}
