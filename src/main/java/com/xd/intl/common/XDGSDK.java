/*
 * A static facade: every method except getVersionName passes its arguments unchanged to the shared
 * AbstractTDS instance, so all the behaviour lives there. getVersionName instead returns the
 * version constant of SkynetInitiator.
 */
package com.xd.intl.common;

import android.app.Activity;

import com.xd.intl.common.base.Lang;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGInitCallback;
import com.xd.intl.common.net.rest.SkynetInitiator;

import java.util.Map;

/**
 * The SDK's entry point for a game: init, language, customer service, tracking, store review,
 * push setting and region.
 */
public class XDGSDK {

    /**
     * Starts init without an explicit config; initWithConfig below passes the given XDConfig on.
     */
    public static void init(Activity activity, XDGInitCallback callback) {
        AbstractTDS.instance().init(activity, callback);
    }

    public static void initWithConfig(Activity activity, XDConfig xdConfig, XDGInitCallback callback) {
        AbstractTDS.instance().initWithConfig(activity, xdConfig, callback);
    }

    /**
     * Reads the initialization state from the shared instance.
     */
    public static boolean isInitialized() {
        return AbstractTDS.instance().isInitialized();
    }

    public static String getVersionName() {
        // A constant, so it can be read before init.
        return SkynetInitiator.SDK_VERSION_NAME;
    }

    /**
     * Lang.Type limits lang to that annotation's constants.
     */
    public static void setLanguage(@Lang.Type int lang) {
        AbstractTDS.instance().setLanguage(lang);
    }

    /**
     * Opens the customer-service page for the role; without a signed-in user the page gets no
     * user id.
     */
    public static void report(String serverId, String roleId, String roleName) {
        // Always passes null as the fourth argument.
        AbstractTDS.instance().report(serverId, roleId, roleName, null);
    }

    public static void trackUser(String userId) {
        AbstractTDS.instance().trackUser(userId);
    }

    public static void trackRole(String serverId, String roleId, String roleName, int level) {
        AbstractTDS.instance().trackRole(serverId, roleId, roleName, level);
    }

    public static void trackAchievement() {
        AbstractTDS.instance().trackAchievement();
    }

    public static void eventCompletedTutorial() {
        AbstractTDS.instance().eventCompletedTutorial();
    }

    public static void eventCreateRole() {
        AbstractTDS.instance().eventCreateRole();
    }

    public static void trackEvent(String eventName) {
        AbstractTDS.instance().trackEvent(eventName);
    }

    /**
     * The properties map is forwarded as given.
     */
    public static void trackEvent(String eventName, Map<String, Object> properties) {
        AbstractTDS.instance().trackEvent(eventName, properties);
    }

    public static void setAFCustomerId(String customerId) {
        AbstractTDS.instance().setAFCustomerId(customerId);
    }

    public static void storeReview() {
        AbstractTDS.instance().storeReview();
    }

    public static void setCurrentUserPushServiceEnable(boolean enable) {
        AbstractTDS.instance().setCurrentUserPushServiceEnable(enable);
    }

    public static boolean isCurrentUserPushServiceEnable() {
        return AbstractTDS.instance().isCurrentUserPushServiceEnable();
    }

    /**
     * The region is delivered through the callback, not returned.
     */
    public static void getRegionInfo(Callback<XDGRegionInfo> callback) {
        AbstractTDS.instance().getRegionInfo(callback);
    }
}
