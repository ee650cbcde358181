/*
 * Decides whether the user agreement has been signed and whether the agreement UI must be shown.
 * The main record is a per-region JSON copy of AgreementConfig, kept in one preference store under
 * KEY_FOR_NEW_AGREEMENT plus the region. It counts as signed when its agreementVersion is
 * non-empty. When no such record exists, legacy stores are consulted instead: one for CN mode, and
 * one per region and user id outside CN. checkAgreementStatus migrates a legacy signature by
 * writing the current config through updateSavedCurrentAgreementVersion and then clearing the
 * legacy store. After that, later calls read only the new record.
 */
package com.xd.intl.common.utils;

import android.text.TextUtils;

import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.entities.AgreementCheckResult;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.global.GlobalUserStore;

import java.util.Map;

/**
 * 协议工具类
 */
public class AgreementUtils {

    /**
     * Legacy stores are read only when no new-format record exists for the region. The global name
     * is only a prefix; the full name appends "_" + region + "_" + user id at the point of use.
     */
    private static final String SP_NAME_FOR_OLD_CN_PROTOCOL = "protocol_config";
    private static final String SP_NAME_FOR_OLD_GLOBAL_PROTOCOL = "privacy_preference";

    /**
     * Every region shares this one store, and each region's record sits under
     * KEY_FOR_NEW_AGREEMENT + region. For example, region R is stored under
     * key_for_new_agreement_R.
     */
    private static final String SP_NAME_FOR_NEW_AGREEMENT = "new_agreement_cache_config";
    private static final String KEY_FOR_NEW_AGREEMENT = "key_for_new_agreement_";

    /**
     * 当前已登录用户是否签署过用户协议
     *
     * @param agreementRegion 地区，当前地区
     * @return true 已签署 | false 未签署
     */
    public static boolean isGlobalAgreementSigned(String agreementRegion) {
        boolean isSigned = isNewAgreementSigned(agreementRegion);
        //通过已登录的XDUser判断是否签署过老版本协议
        if (!isSigned && !XDConfigManager.getInstance().isRegionTypeCN() && (GlobalUserStore.INSTANCE.getCurrentXDUser() != null)) {
            isSigned = true;
        }
        return isSigned;
    }

    /**
     * CN 用户协议是否签署
     *
     * @return true 已签署 | false 未签署
     */
    public static boolean isCNAgreementSigned() {
        // The CN check always reads the fixed base CN region record, whatever region is currently
        // configured.
        boolean isSigned = isNewAgreementSigned(XDConfigManager.BASE_CN_AGREEMENT_REGION);
        // The legacy CN store is consulted only in CN region mode, and any entry at all counts as
        // signed. It is not cleared here; only checkAgreementStatus migrates and clears it.
        if (!isSigned && XDConfigManager.getInstance().isRegionTypeCN()) {
            Map<String, ?> map = SP.getSP(SP_NAME_FOR_OLD_CN_PROTOCOL).getAll();
            if (map != null && map.size() > 0) {
                isSigned = true;
            }
        }
        return isSigned;
    }

    /**
     * 当前用户是否签署过新版协议
     *
     * @param agreementRegion 地区
     * @return true 已签署 | false 未签署
     */
    private static boolean isNewAgreementSigned(String agreementRegion) {
        AgreementConfig config = getCurrentSavedAgreementConfig(agreementRegion);
        //只要有签署版本，就代表签署过
        return (config != null && !TextUtils.isEmpty(config.agreementVersion));
    }

    /**
     * 检查当前协议版本
     *
     * @return 检查结果，包含是否需要显示以及是否为首次检查
     */
    public static AgreementCheckResult checkAgreementStatus() {
        AgreementCheckResult checkResult = new AgreementCheckResult();
        // needShow stays false, and firstCheck is never set, when there is no current config or
        // the agreement UI is disabled.
        AgreementConfig currentConfig = XDConfigManager.getInstance().getXdConfig().agreementConfig;
        if (currentConfig != null) {
            if (EnvHelper.isAgreementUIEnable()) {
                //国内版，需要兼容老版本的国内版签署标识,判断是否是升级上来老版本用户
                AgreementConfig savedConfig = getCurrentSavedAgreementConfig(currentConfig.agreementRegion);
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("savedConfig: " + (savedConfig != null ? savedConfig.toString() : "null") + "\n currentConfig: " + currentConfig.toString());
                }
                if (savedConfig != null) { //判断存储的协议，和最新的协议是否一致
                    // Any difference in the version string forces the agreement to show. For
                    // example, saved "1.0" against current "1.1" gives needShow true and
                    // firstCheck false. A saved record whose version is empty also reports
                    // firstCheck true.
                    checkResult.needShow = !currentConfig.agreementVersion.equals(savedConfig.agreementVersion);
                    checkResult.firstCheck = TextUtils.isEmpty(savedConfig.agreementVersion);
                } else {
                    Map<String, ?> map = null;
                    SP oldSP = null;
                    if (XDConfigManager.getInstance().isRegionTypeCN()) { //旧版本国内协议
                        oldSP = SP.getSP(SP_NAME_FOR_OLD_CN_PROTOCOL);
                        map = oldSP.getAll();
                    } else {//旧版本的global协议检查
                        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
                        if (user != null) {//通过已登录的XDUser判断是否签署过老版本协议
                            // The legacy global store is per region and per user, so it is checked
                            // only when a user is logged in. With no user, map stays null and the
                            // user is treated as never signed.
                            oldSP = SP.getSP(SP_NAME_FOR_OLD_GLOBAL_PROTOCOL + "_" + currentConfig.agreementRegion + "_" + user.getId());
                            map = oldSP.getAll();
                        }
                    }
                    // oldSP is non-null whenever map is non-null, because map is only ever read
                    // from oldSP. The current config is saved before the legacy store is cleared,
                    // so the next call takes the saved-config branch and shows nothing until the
                    // version changes.
                    if (map != null && map.size() > 0) {
                        //证明有签署过老版本协议
                        updateSavedCurrentAgreementVersion(currentConfig);
                        oldSP.clear();
                        checkResult.needShow = false;
                    } else {
                        //证明从未签署过用户协议 (初次或者老版本卸载重装用户)
                        checkResult.needShow = true;
                        checkResult.firstCheck = true;
                    }
                }
            } else {
                checkResult.needShow = false;
            }
        } else {
            checkResult.needShow = false;
        }
        return checkResult;
    }

    /**
     * 保存最新的协议类型
     *
     * @param currentConfig XDConfig config
     */
    public static void updateSavedCurrentAgreementVersion(AgreementConfig currentConfig) {
        // A null config is ignored. An existing record for the same region is overwritten, and
        // records for other regions are left untouched.
        if (currentConfig == null) return;
        SP sp = SP.getSP(SP_NAME_FOR_NEW_AGREEMENT);
        String content = GsonUtils.obj2Json(currentConfig);
        sp.putString(KEY_FOR_NEW_AGREEMENT + currentConfig.agreementRegion, content);
        if (EnvHelper.isLogDebuggable()) {
            // In debug builds the value is read back from the store, so the log shows what was
            // actually persisted.
            String savedContent = sp.getString(KEY_FOR_NEW_AGREEMENT + currentConfig.agreementRegion, "empty");
            TDSLogger.d("updateSavedCurrentAgreement: " + currentConfig + ", SP value: " + savedContent);
        }
    }

    /**
     * @return 获取当前已经保存的协议信息
     */
    public static AgreementConfig getCurrentSavedAgreementConfig(String agreementRegion) {
        SP sp = SP.getSP(SP_NAME_FOR_NEW_AGREEMENT);
        // A missing key passes an empty string to json2Obj. Callers treat a null result as "never
        // signed".
        String saveString = sp.getString(KEY_FOR_NEW_AGREEMENT + agreementRegion, "");
        return GsonUtils.json2Obj(saveString, AgreementConfig.class);
    }

}
