/*
 * Implements the bridge interface with no state of its own: most methods log and forward one call
 * to the XDGSDK statics, while the rest go to EnvHelper, TDSToastManager, LoginLogger or
 * CurrentSessionDataManager. The two asynchronous methods wrap an SDK callback, gather its result
 * into nested HashMaps and turn them into one JSON string with BridgeJsonHelper before handing it
 * to the BridgeCallback. Config values for initSDK are read from XDConfigManager inside the
 * callback, so they reflect whatever the SDK loaded during init.
 */
package com.xd.intl.common.bridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGInitCallback;
import com.xd.intl.common.entities.TapDBConfig;
import com.xd.intl.common.entities.TapSdkConfig;
import com.xd.intl.common.tracker.aliyun.LoginLogger;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.HashMap;
import java.util.Map;

public class XDGCoreServiceImpl implements XDGCoreService {
    private final static String TAG = XDGCoreService.class.getSimpleName();

    @Override
    public void initSDK(Activity activity, final BridgeCallback callback) {
        Log.i(TAG, "initTDSGlobalSDK");
        // The anonymous callback closes over the bridge callback, so each initCallback call
        // produces one onResult.
        XDGSDK.init(activity, new XDGInitCallback() {
            @Override
            public void initCallback(boolean result, String errorMsg) {
                // Resulting shape, for example:
                // {"success":true,"configInfo":{"region":"1","clientId":"…","clientToken":"…","serverURL":"…","dbConfig":{…}}};
                // the TapSDK keys appear only when tapSdkConfig is present.
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("success", result);
                Map<String, Object> config = new HashMap<String, Object>();
                XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
                // A missing XDConfig is treated as no TapSDK config, leaving configInfo with only
                // region.
                TapSdkConfig tapSdkConfig = xdConfig != null ? xdConfig.tapSdkConfig : null;
                // Region is sent as a string: "0" when the region type is CN, "1" otherwise (also
                // when no config could be loaded).
                config.put("region", xdConfig != null && XDConfigManager.getInstance().isRegionTypeCN() ? "0" : "1");
                if (tapSdkConfig != null) {
                    // Null fields become "" so that every TapSDK key is present as a string once
                    // tapSdkConfig exists.
                    config.put("clientId", tapSdkConfig.clientId != null ? tapSdkConfig.clientId : "");
                    config.put("clientToken",
                            tapSdkConfig.clientToken != null ? tapSdkConfig.clientToken : "");
                    config.put("serverURL", tapSdkConfig.serverUrl != null ? tapSdkConfig.serverUrl : "");

                    Map<String, Object> dbConfig = new HashMap<String, Object>();
                    TapDBConfig tapDBConfig = tapSdkConfig.tapDBConfig;
                    if (tapDBConfig != null) {
                        dbConfig.put("enableTapDB", tapDBConfig.enable);
                        dbConfig.put("channel", tapDBConfig.channel != null ? tapDBConfig.channel : "");
                        dbConfig.put("gameVersion", tapDBConfig.gameVersion != null ? tapDBConfig.gameVersion : "");
                    }
                    // dbConfig is added even when tapDBConfig is null, in which case it serializes
                    // as an empty object.
                    config.put("dbConfig", dbConfig);
                }
                info.put("configInfo", config);
                // A successful init carries no message key at all, not an empty one.
                if (!result) {
                    info.put("message", errorMsg);
                }
                // callback is used without a null check, so the bridge must always pass one.
                callback.onResult(BridgeJsonHelper.object2JsonString(info));
            }
        });
    }

    @Override
    public boolean isInitialized() {
        return XDGSDK.isInitialized();
    }

    @Override
    public void setLanguage(int langType) {
        Log.i(TAG, "setLanguage:" + langType);
        XDGSDK.setLanguage(langType);
    }

    @Override
    public void report(String serverId, String roleId, String roleName) {
        Log.i(TAG, "report:" + serverId + " roleId:" + roleId + " roleName:" + roleName);
        XDGSDK.report(serverId, roleId, roleName);
    }

    @Override
    public void trackUser(String userId) {
        Log.i(TAG, "trackUser:" + userId);
        XDGSDK.trackUser(userId);
    }

    @Override
    public void trackRole(String serverId, String roleId, String roleName, int level) {
        Log.i(TAG, "trackUser:" + serverId + " roleId:" + roleId + " roleName:" + roleName + " level:" + level);
        XDGSDK.trackRole(serverId, roleId, roleName, level);
    }

    @Override
    public void trackAchievement() {
        Log.i(TAG, "trackAchievement");
        XDGSDK.trackAchievement();
    }

    @Override
    public void eventCompletedTutorial() {
        Log.i(TAG, "eventCompletedTutorial");
        XDGSDK.eventCompletedTutorial();
    }

    @Override
    public void eventCreateRole() {
        Log.i(TAG, "eventCreateRole");
        XDGSDK.eventCreateRole();
    }

    @Override
    public String getSDKVersionName() {
        Log.i(TAG, "getTDSGlobalSDKVersion");
        return XDGSDK.getVersionName();
    }

    @Override
    public void storeReview() {
        Log.i(TAG, "storeReview");
        XDGSDK.storeReview();
    }

    @Override
    public void setCurrentUserPushServiceEnable(boolean enable) {
        XDGSDK.setCurrentUserPushServiceEnable(enable);
    }

    @Override
    public boolean isCurrentUserPushServiceEnable() {
        return XDGSDK.isCurrentUserPushServiceEnable();
    }

    @Override
    public void getRegionInfo(final BridgeCallback callback) {
        XDGSDK.getRegionInfo(new Callback<XDGRegionInfo>() {
            @Override
            public void onCallback(XDGRegionInfo xdgRegionInfo, XDGError error) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("info", xdgRegionInfo);
                callback.onResult(BridgeJsonHelper.object2JsonString(info));
            }
        });
    }

    @Override
    public void showLoading(Activity activity) {
        // Paired with hideLoading, which dismisses through the same TDSToastManager instance.
        TDSToastManager.instance().showLoading(activity);
    }

    @Override
    public void hideLoading() {
        TDSToastManager.instance().dismiss();
    }

    @Override
    public void loginSuccessEvent() {
        LoginLogger.getInstance().loginSuccess();
    }

    @Override
    public void loginFailEvent(String loginFailMsg) {
        LoginLogger.getInstance().loginFailed(loginFailMsg);
    }

    @Override
    public void customerId(String customerId) {
        Log.i(TAG, "设置AF customer id: " + customerId);
        XDGSDK.setAFCustomerId(customerId);
    }

    @Override
    public void trackEvent(String eventName) {
        Log.i(TAG, "eventName:" + eventName);
        XDGSDK.trackEvent(eventName);
    }

    @Override
    public String getDid() {
        // The device id returned to the bridge is the guest unique ID held in the current session
        // data.
        return CurrentSessionDataManager.getInstance().getGuestUniqueID();
    }

    @Override
    public void setLogDebuggable(int flag) {
        // Only exactly 1 enables debug logging; 0, 2 or -1 all disable it.
        EnvHelper.setLogDebuggable(flag == 1);
    }

    @Override
    public void setTargetCountryOrRegion(String targetCountryOrRegion) {
        EnvHelper.setTargetCountryOrRegion(targetCountryOrRegion);
    }

    @Override
    public void disableAgreementUI() {
        // One-way: nothing in this class sets the agreement UI back to enabled.
        EnvHelper.setAgreementUIEnable(false);
    }

    @Override
    public void updateConfigFileName(String configFileName) {
        EnvHelper.updateConfigFileName(configFileName);
    }

    /**
     * Builds {"cancel":cancel} plus {"error":{"error_msg":msg}} when msg is non-empty; for example
     * ("failed", false) gives both keys, while ("", true) gives only {"cancel":true}.
     */
    private String constructorShareCallbackForBridge(String msg, boolean cancel) {
        Map<String, Object> resultMap = new HashMap<>();
        if (!TextUtils.isEmpty(msg)) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error_msg", msg);
            resultMap.put("error", errorMap);
        }
        resultMap.put("cancel", cancel);
        return BridgeJsonHelper.object2JsonString(resultMap);
    }

}
