/*
 * Declares the operations the core SDK exposes over the TDS bridge, with each method and parameter
 * annotated with the string name the bridge uses for it. Most calls are one-way setters or event
 * triggers, a few return a value directly, and two, initSDK and getRegionInfo, answer
 * asynchronously through a BridgeCallback that receives a JSON string. The Java names and bridge
 * names agree except for setLogDebuggable, which is exposed as setDebugMode. XDGCoreServiceImpl
 * supplies the behaviour.
 */
package com.xd.intl.common.bridge;

import android.app.Activity;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

/**
 * Registers this interface with the bridge under the name XDGCoreService.
 */
@BridgeService("XDGCoreService")
public interface XDGCoreService extends IBridgeService {
    /**
     * The result arrives later through callback as JSON holding success, configInfo and, on
     * failure only, message.
     */
    @BridgeMethod("initSDK")
    void initSDK(Activity activity, BridgeCallback callback);

    @BridgeMethod("isInitialized")
    boolean isInitialized();

    @BridgeMethod("getSDKVersionName")
    String getSDKVersionName();

    @BridgeMethod("setLanguage")
    void setLanguage(@BridgeParam("langType") int langType);

    @BridgeMethod("report")
    void report(@BridgeParam("serverId") String serverId, @BridgeParam("roleId") String roleId, @BridgeParam("roleName") String roleName);

    @BridgeMethod("trackUser")
    void trackUser(@BridgeParam("userId") String userId);

    @BridgeMethod("trackRole")
    void trackRole(@BridgeParam("serverId") String serverId, @BridgeParam("roleId") String roleId, @BridgeParam("roleName") String roleName, @BridgeParam("level") int level);

    @BridgeMethod("trackAchievement")
    void trackAchievement();

    @BridgeMethod("eventCompletedTutorial")
    void eventCompletedTutorial();

    @BridgeMethod("eventCreateRole")
    void eventCreateRole();

    @BridgeMethod("storeReview")
    void storeReview();

    /**
     * Pairs with isCurrentUserPushServiceEnable below, which reads back the flag set here.
     */
    @BridgeMethod("setCurrentUserPushServiceEnable")
    void setCurrentUserPushServiceEnable(@BridgeParam("enable") boolean enable);

    @BridgeMethod("isCurrentUserPushServiceEnable")
    boolean isCurrentUserPushServiceEnable();

    /**
     * Answers through callback with a JSON object whose info key holds the region data.
     */
    @BridgeMethod("getRegionInfo")
    void getRegionInfo(BridgeCallback callback);

    @BridgeMethod("showLoading")
    void showLoading(Activity activity);

    @BridgeMethod("hideLoading")
    void hideLoading();

    @BridgeMethod("loginSuccessEvent")
    void loginSuccessEvent();

    @BridgeMethod("loginFailEvent")
    void loginFailEvent(@BridgeParam("loginFailMsg") String loginFailMsg);

    @BridgeMethod("customerId")
    void customerId(@BridgeParam("customerId") String customerId);

    @BridgeMethod("trackEvent")
    void trackEvent(@BridgeParam("eventName") String eventName);

    @BridgeMethod("getDid")
    String getDid();

    /**
     * Bridge callers use setDebugMode as both the method and parameter name; the implementation
     * treats only 1 as on.
     */
    @BridgeMethod("setDebugMode")
    void setLogDebuggable(@BridgeParam("setDebugMode") int flag);

    /**
     * The parameter key repeats the method name, as with updateConfigFileName below.
     */
    @BridgeMethod("setTargetCountryOrRegion")
    void setTargetCountryOrRegion(@BridgeParam("setTargetCountryOrRegion") String targetCountryOrRegion);

    @BridgeMethod("disableAgreementUI")
    void disableAgreementUI();

    @BridgeMethod("updateConfigFileName")
    void updateConfigFileName(@BridgeParam("updateConfigFileName") String configFileName);
}
