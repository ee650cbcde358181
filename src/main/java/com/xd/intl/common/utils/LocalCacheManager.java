/*
 * Persists startup data in one preferences file: the server config and region info as JSON through
 * GsonUtils, a push-service flag, and the last token update time. Each getter reads its key back
 * with the default it passes, so callers see that default until the matching setter has run.
 */
package com.xd.intl.common.utils;

import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.config.XDGServerConfig;

public class LocalCacheManager {
    private static final String SP_KEY_LOCAL_CONFIG = "sp_key_local_config";
    private static final String KEY_LOCAL_CONFIG = "key_local_config";
    private static final String KEY_LOCAL_REGION_INFO = "key_local_region_info";
    private static final String KEY_CURRENT_AGREED_KR_PUSH_SERVICE_ENABLE = "key_current_agreed_kr_push_service_enable";
    private static final String KEY_LAST_UPDATE_TOKEN_TIME = "key_last_update_token_time";

    public static XDGServerConfig getServerConfigCache() {
        // Passes null to json2Obj when nothing has been saved yet, so the result in that case
        // depends on GsonUtils.
        String configCache = SP.getSP(SP_KEY_LOCAL_CONFIG).getString(KEY_LOCAL_CONFIG, null);
        return GsonUtils.json2Obj(configCache, XDGServerConfig.class);
    }

    public static void saveServerConfig(XDGServerConfig serverConfig) {
        SP.getSP(SP_KEY_LOCAL_CONFIG).putString(KEY_LOCAL_CONFIG, GsonUtils.obj2Json(serverConfig));
    }

    public static XDGRegionInfo getRegionInfoCache() {
        String regionInfoCache = SP.getSP(SP_KEY_LOCAL_CONFIG).getString(KEY_LOCAL_REGION_INFO, null);
        return GsonUtils.json2Obj(regionInfoCache, XDGRegionInfo.class);
    }

    public static void saveRegionInfo(XDGRegionInfo regionInfo) {
        SP.getSP(SP_KEY_LOCAL_CONFIG).putString(KEY_LOCAL_REGION_INFO, GsonUtils.obj2Json(regionInfo));
    }

    public static boolean isCurrentAgreementPushServiceEnable() {
        // Defaults to true, so the service counts as enabled until it is explicitly set to false.
        return SP.getSP(SP_KEY_LOCAL_CONFIG).getBoolean(KEY_CURRENT_AGREED_KR_PUSH_SERVICE_ENABLE, true);
    }

    public static void setCurrentAgreementPushServiceEnable(boolean enable) {
        SP.getSP(SP_KEY_LOCAL_CONFIG).putBoolean(KEY_CURRENT_AGREED_KR_PUSH_SERVICE_ENABLE, enable);
    }

    public static long getLastUpdateTokenTime() {
        // A result of 0 means no update time has been stored yet.
        return SP.getSP(SP_KEY_LOCAL_CONFIG).getLong(KEY_LAST_UPDATE_TOKEN_TIME, 0L);
    }

    public static void setUpdateTokenTime(long timeStamp) {
        SP.getSP(SP_KEY_LOCAL_CONFIG).putLong(KEY_LAST_UPDATE_TOKEN_TIME, timeStamp);
    }

}
