/*
 * Holds the process-wide XDConfig behind a lazily created singleton. init either takes the
 * caller's config as given, or parses the environment's assets JSON and overlays the cached server
 * config. In the second case it adds a default agreement for CN when none results.
 * updateXDConfigByServerConfig can also be called later with fresh server data. Every getter
 * except getXdConfig dereferences xdConfig directly, so init must have left it non-null first.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.AgreementConfig;

public class XDConfigManager {
    /**
     * volatile makes the double-checked locking in getInstance hand a fully constructed instance
     * to other threads.
     */
    private static volatile XDConfigManager instance;

    public static final String BASE_CN_AGREEMENT_REGION = "DF";
    public static final String BASE_CN_AGREEMENT_VERSION = "latest";

    public static XDConfigManager getInstance() {
        if (instance == null) {
            synchronized (XDConfigManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = new XDConfigManager();
                }
            }
        }
        return instance;
    }

    private XDConfig xdConfig;

    private XDConfigManager() {

    }

    public void init(Context context, XDConfig xdConfig) {
        if (xdConfig != null) {
            // A caller-supplied config is used as is: the cached server config is not applied and
            // no default agreement is added.
            this.xdConfig = xdConfig;
        } else {
            String configFileJson = FileUtils.getJsonFromAssetsFile(context, EnvHelper.getConfigFileName());
            // If the assets file is missing or malformed, xdConfig is null and the getters below
            // would throw; init reports it instead.
            this.xdConfig = GsonUtils.json2Obj(configFileJson, XDConfig.class);
            loadServerConfigByCache();
        }
    }

    private void loadServerConfigByCache() {
        XDGServerConfig serverConfigCache = LocalCacheManager.getServerConfigCache();
        // This must run before the agreement default, because the update copies
        // configs.agreementConfig even when it is null and would overwrite a default set earlier.
        updateXDConfigByServerConfig(serverConfigCache);
        // xdConfig is checked first so that isRegionTypeCN, which dereferences it, is never called
        // on null.
        if (xdConfig != null && xdConfig.agreementConfig == null && isRegionTypeCN()) {
            AgreementConfig agreementConfig = new AgreementConfig();
            agreementConfig.agreementRegion = BASE_CN_AGREEMENT_REGION;
            agreementConfig.agreementVersion = BASE_CN_AGREEMENT_VERSION;
            agreementConfig.agreementUrl = "https://protocol.agreement.example/sdk/merger.html";
            agreementConfig.isUserAgreementUploaded = false;
            xdConfig.agreementConfig = agreementConfig;
        }
    }

    public XDConfig getXdConfig() {
        return xdConfig;
    }

    public String getXDClientId() {
        return xdConfig.clientId;
    }

    public RegionType getRegionType() {
        return xdConfig.getRegionType();
    }

    public boolean isRegionTypeCN() {
        return xdConfig.getRegionType() == RegionType.CN;
    }

    public void updateXDConfigByServerConfig(XDGServerConfig serverConfig) {
        // A null server config or null configs leaves xdConfig untouched.
        if (serverConfig == null) {
            return;
        }
        TDSConfig configs = serverConfig.getConfigs();
        if (configs == null || xdConfig == null) {
            return;
        }
        // appId, region, bind entries and agreementConfig are copied even when null or empty,
        // replacing local values outright. The three URLs below only replace local values when
        // non-empty; for example, an empty reportUrl keeps the value from the assets file.
        xdConfig.appId = configs.appId;
        xdConfig.serverRegion = configs.region;
        if (!TextUtils.isEmpty(configs.reportUrl)) {
            xdConfig.reportUrl = configs.reportUrl;
        }
        if (!TextUtils.isEmpty(configs.logoutUrl)) {
            xdConfig.logoutUrl = configs.logoutUrl;
        }
        if (!TextUtils.isEmpty(configs.webPayUrl)) {
            xdConfig.webPayUrl = configs.webPayUrl;
        }
        xdConfig.bindEntryList = configs.bindEntryList;
        xdConfig.bindEntriesConfig = configs.bindEntriesConfig;
        xdConfig.agreementConfig = configs.agreementConfig;
    }

    public String getCountryOrRegion() {
        String countryOrRegion = EnvHelper.getTargetCountryOrRegion();
        if (TextUtils.isEmpty(countryOrRegion)) {
            // Falls back to serverRegion, which updateXDConfigByServerConfig sets from
            // configs.region.
            countryOrRegion = xdConfig.serverRegion;
        }
        return countryOrRegion;
    }
}
