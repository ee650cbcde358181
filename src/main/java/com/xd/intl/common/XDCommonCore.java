/*
 * Runs the SDK core's startup sequence and the game-facing calls that depend on it. internalInit
 * loads and validates the config, then takes a region-specific path: the CN path checks the
 * agreement at once, while the other path first fetches server config. Both paths reach
 * initAfterAgreementAgreed, which registers networking with device info, starts TapSDK and the
 * optional modules, sets the initialized flag and then does follow-up region and agreement
 * uploads. The weak Activity reference and mXdConfig are set during init and read by report,
 * storeReview and the network helpers, so those need init to have run first. Region lookups fall
 * back from an IP service to a local cache and then to device location.
 */
package com.xd.intl.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.bootstrap.TapBootstrap;
import com.taptap.reactor.Observable;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.skynet.Skynet;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.tracker.TdsTrackerConfig;
import com.tds.common.tracker.TdsTrackerManager;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.Lang;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.callback.XDGInitCallback;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.AgreementCheckResult;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.entities.AgreementConfirmParam;
import com.xd.intl.common.entities.AgreementConfirmResult;
import com.xd.intl.common.firebase.FirebaseConfigManager;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.rest.ApiHelper;
import com.xd.intl.common.net.rest.SkynetInitiator;
import com.xd.intl.common.net.service.IpApiService;
import com.xd.intl.common.net.service.TDSGlobalCoreService;
import com.xd.intl.common.tracker.XDGTrackerManager;
import com.xd.intl.common.tracker.aliyun.AgreementLogger;
import com.xd.intl.common.tracker.aliyun.CloudLogHelper;
import com.xd.intl.common.ui.AgreementDialogFragment;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.AgreementUtils;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.DeviceUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.GUIDHelper;
import com.xd.intl.common.utils.GoogleAdsIdUtils;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.LocationUtil;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.TapInitHelper;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.ReportDialogFragment;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.WebViewDialogFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Core implementation behind the public SDK facade; apart from the tracking delegates, its members
 * read state captured by internalInit, namely the weak Activity and the config snapshot.
 */
class XDCommonCore extends AbstractTDS {
    /**
     * Logical module names passed to isModuleLoaded; each one is mapped there to a manifest
     * meta-data key, and any other name is reported as not loaded.
     */
    private static final String MODULE_ACCOUNT = "xd_module_account";
    private static final String MODULE_PAYMENT = "xd_module_payment";
    private static final String MODULE_THIRD_LOGIN = "xd_module_third_login";
    private static final String MODULE_THIRD_TRACK = "xd_module_third_track";
    /**
     * Held weakly so the SDK never keeps a destroyed Activity alive; get() can return null once
     * the Activity is collected, which initOtherComponent checks but several other methods do not.
     */
    private WeakReference<Activity> mWeakRefActivity;
    /**
     * Taken from XDConfigManager on every init attempt that reaches config loading; it is non-null
     * with a clientId once validation in internalInit has passed.
     */
    private XDConfig mXdConfig;

    /**
     * 检查模块是否已集成
     */
    private boolean isModuleLoaded(Activity activity, String moduleName) {
        // Translates the module name into its meta-data key; an unrecognised name returns false
        // without touching the PackageManager.
        String moduleKey;
        if (MODULE_ACCOUNT.equals(moduleName)) {
            moduleKey = "com.xd.intl.account.loader";
        } else if (MODULE_PAYMENT.equals(moduleName)) {
            moduleKey = "com.xd.intl.payment.loader";
        } else if (MODULE_THIRD_LOGIN.equals(moduleName)) {
            moduleKey = "com.xd.third.login.loader";
        } else if (MODULE_THIRD_TRACK.equals(moduleName)) {
            moduleKey = "com.xd.third.track.loader";
        } else {
            return false;
        }
        try {
            // If the manifest has no meta-data at all, metaData is null and the resulting
            // exception is caught below, so the answer is false rather than a crash.
            ApplicationInfo appInfo = activity
                    .getApplication()
                    .getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getBoolean returns false when the key is missing, so a module counts as
            // loaded only when the manifest declares it true.
            return appInfo.metaData.getBoolean(moduleKey);
        } catch (Exception e) {
            TDSLogger.w("isModuleLoaded error: " + e.getMessage());
            return false;
        }
    }

    /**
     * volatile so a thread reading isInitialized sees the write made on the main thread in
     * initAfterAgreementAgreed; it only ever goes from false to true.
     */
    private volatile boolean initialized = false;

    public XDCommonCore() {
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setLanguage(int langCode) {
        // Updates the SDK's own string resources first, then passes the same choice on to TapSDK's
        // localization.
        Res.INSTANCE.init(langCode);
        setupTapSDKLanguage(langCode);
    }

    private void setupTapSDKLanguage(int langCode) {
        // 将XD语言代码映射为TapSDK语言代码
        int language;
        // Maps SDK language codes to TapSDK codes: for example langCode 3 becomes 6 and 6 becomes
        // 4, while any code outside 0 to 6 falls to 0.
        switch (langCode) {
            case 0:
                language = 1;
                break;
            case 1:
                language = 3;
                break;
            case 2:
                language = 2;
                break;
            case 3:
                language = 6;
                break;
            case 4:
                language = 7;
                break;
            case 5:
                language = 5;
                break;
            case 6:
                language = 4;
                break;
            default:
                language = 0;
        }

        // Catching Throwable also covers linkage errors, so a language change never throws to the
        // game even when the localization call fails.
        try {
            LocalizeManager.changeGameSelectedLanguage(language);
        } catch (Throwable e) {
            e.printStackTrace();
            TDSLogger.w("setupTapSDKLanguage error: " + e.getMessage());
        }
    }

    private void initOtherComponent() {
        // 静默初始化
        Activity activity = mWeakRefActivity.get();
        if (activity != null) {
            try {
                // tapSdkConfig is optional: without it TapSDK is not bootstrapped, but tracker and
                // module init below still run.
                if (mXdConfig.tapSdkConfig != null) {
                    String channel = mXdConfig.tapSdkConfig.tapDBConfig.channel;
                    // A null or empty channel is normalised to an empty string before it is handed
                    // to TapDBConfig.
                    if (TextUtils.isEmpty(channel)) {
                        channel = "";
                    }
                    TapDBConfig tapDBConfig = new TapDBConfig();
                    tapDBConfig.setGameVersion(mXdConfig.tapSdkConfig.tapDBConfig.gameVersion);
                    tapDBConfig.setEnable(mXdConfig.tapSdkConfig.tapDBConfig.enable);
                    tapDBConfig.setChannel(channel);
                    // Region type 0 is used for the CN region and 1 for all others; the same value
                    // drives the regionType given to TapSDK.
                    int regionType = XDConfigManager.getInstance().isRegionTypeCN() ?
                            0 : 1;
                    TapConfig tapConfig = new TapConfig.Builder()
                            .withAppContext(activity)
                            .withRegionType(regionType)
                            .withClientId(mXdConfig.tapSdkConfig.clientId)
                            .withClientToken(mXdConfig.tapSdkConfig.clientToken)
                            .withServerUrl(mXdConfig.tapSdkConfig.serverUrl)
                            .withTapDBConfig(tapDBConfig)
                            .build();
                    try {
                        // If the bootstrap class is absent from the build, NoClassDefFoundError
                        // routes setup to TapInitHelper with the same TapConfig.
                        TapBootstrap.init(activity, tapConfig);
                    } catch (NoClassDefFoundError error) {
                    TapInitHelper.initTapSDKOther(activity, tapConfig);
                    }
                }
            } catch (Throwable throwable) {
                // Any other failure in TapSDK setup is only logged, so the module blocks below
                // still run.
                TDSLogger.w(throwable.getMessage());
            }

            // 初始化埋点模块
            XDGTrackerManager.getInstance().init();

            // 初始化账户模块
            if (isModuleLoaded(activity, MODULE_ACCOUNT)) {
                try {
                    // 注册模块服务
                    IscServiceManager.register(Class.forName("com.xd.intl.account.IscXDAccountService"));
                    // 初始化模块
                    IscServiceManager.service("XDAccount").method("init").call(activity);
                    TDSLogger.i("init account module success");
                } catch (ClassNotFoundException | IscException e) {
                    e.printStackTrace();
                    TDSLogger.w("init account module failed: " + e.getMessage());
                }
            }

            // 初始化支付模块
            if (isModuleLoaded(activity, MODULE_PAYMENT)) {
                try {
                    // 注册模块服务
                    IscServiceManager.register(Class.forName("com.xd.intl.payment.IscXDPaymentService"));
                    // 初始化模块
                    IscServiceManager.service("XDPayment").method("init").call(activity);
                    TDSLogger.i("init payment module success");
                } catch (ClassNotFoundException | IscException e) {
                    e.printStackTrace();
                    TDSLogger.w("init payment module failed: " + e.getMessage());
                }
            }

            // 初始化第三方登录模块
            if (isModuleLoaded(activity, MODULE_THIRD_LOGIN)) {
                try {
                    // 注册模块服务
                    IscServiceManager.register(Class.forName("com.xd.third.login.isc.IscThirdLoginService"));
                    // 初始化模块
                    IscServiceManager.service("XDThirdLogin").method("init").call(activity);
                    TDSLogger.i("init third-login module success");
                } catch (ClassNotFoundException | IscException e) {
                    e.printStackTrace();
                    TDSLogger.w("init third-login module failed: " + e.getMessage());
                }
            }

            // 初始化第三方追踪模块
            if (isModuleLoaded(activity, MODULE_THIRD_TRACK)) {
                try {
                    // 注册模块服务
                    IscServiceManager.register(Class.forName("com.xd.thrid.track.isc.IscThirdTrackService"));
                    // 初始化模块
                    IscServiceManager.service("XDThirdTrack").method("init").call(activity);
                    TDSLogger.i("init third-track module success");
                } catch (ClassNotFoundException | IscException e) {
                    e.printStackTrace();
                    TDSLogger.w("init third-track module failed: " + e.getMessage());
                }
            }
            // Runs after all modules are initialised; CloudLogHelper.initImmutableProperties is
            // also reached earlier in internalInit when the agreement was already signed.
            initTrackerManager();
            CloudLogHelper.initImmutableProperties();
        }
    }

    /**
     * Registers the network tracker only outside the CN region, using the TapSDK client id and
     * token as its credentials; any exception, including from reading mXdConfig, is logged instead
     * of thrown.
     */
    private void initTrackerManager() {
        try {
            boolean isRegionCN = XDConfigManager.getInstance().isRegionTypeCN();
            if (!isRegionCN) {
                TdsTrackerConfig config =
                        new TdsTrackerConfig.Builder()
                                .withTrackerType(2)
                                .withAccessKeyId(mXdConfig.tapSdkConfig.clientId) //使用 client id 替换
                                .withAccessKeySecret(mXdConfig.tapSdkConfig.clientToken) // 使用 client token 替换
                                .withEndPoint(TapInitHelper.TRACKER_ENDPOINT_IO)
                                .withProjectName("tds")
                                .withLogStore("sdk-network")
                                .withSdkVersion(SkynetInitiator.SDK_VERSION_CODE)
                                .withSdkVersionName(SkynetInitiator.SDK_VERSION_NAME)
                                .build(LifeUtil.getApp().getApplicationContext());
                TdsTrackerManager.registerTracker(config);
            }
        } catch (Exception exception) {
            TDSLogger.e(exception.getMessage());
        }
    }

    @Override
    public void init(Activity activity, XDGInitCallback callback) {
        // Passes a null config, so XDConfigManager.init supplies the configuration itself.
        internalInit(activity, null, callback);
    }

    @Override
    public void initWithConfig(Activity activity, XDConfig config, XDGInitCallback callback) {
        internalInit(activity, config, callback);
    }

    /**
     * Both public init entry points end here; a second call after success is rejected through the
     * callback rather than thrown, so callback must not be null.
     */
    private void internalInit(Activity activity, XDConfig config, XDGInitCallback callback) {
        if (initialized) {
            callback.initCallback(false, "sdk has been initialized. ");
            return;
        }
        // 仅在Activity变化时重新创建弱引用
        if (mWeakRefActivity == null || mWeakRefActivity.get() != activity) {
            mWeakRefActivity = new WeakReference<>(activity);
        }
        //初始化生命周期
        LifeUtil.init(activity);
        //初始化配置文件读取
        XDConfigManager.getInstance().init(activity, config);
        mXdConfig = XDConfigManager.getInstance().getXdConfig();
        // Validation failure reports through the callback and leaves initialized false, so init
        // can be retried; the Activity reference and mXdConfig have already been replaced by then.
        if (mXdConfig == null || TextUtils.isEmpty(mXdConfig.clientId)) {
            String errorMsg = "transform local config file: XDConfig.json error, please check!";
            callback.initCallback(false, errorMsg);
            return;
        }
        //初始化guest uuid数据库缓存构建
        GUIDHelper.INSTANCE.init(activity.getApplicationContext(), mXdConfig.clientId);
        GlobalUserStore.INSTANCE.init();
        CloudLogHelper.init(activity);
        // The CN path checks the agreement without fetching server config first; for CN, server
        // config is fetched only after init succeeds, inside initAfterAgreementAgreed.
        if (XDConfigManager.getInstance().isRegionTypeCN()) { // 国服
            if (AgreementUtils.isCNAgreementSigned()) {
                CloudLogHelper.initImmutableProperties();
            }
            //国服直接检查协议签署
            checkAgreement(callback);
        } else { // 国际服
            AgreementConfig agreementConfig = mXdConfig.agreementConfig;
            // If the global agreement is already signed, networking can carry device info right
            // away; otherwise only a retrofit without device info is registered, so config can be
            // fetched before consent.
            if (agreementConfig != null && AgreementUtils.isGlobalAgreementSigned(agreementConfig.agreementRegion)) {
                //不再需要弹出协议，可以初始化skynet读取device info信息
                CloudLogHelper.initImmutableProperties();
                initSkynetWithDeviceInfo();
            } else {
                //没有签署协议前初始化没有device info信息的skynet retrofit
                ApiHelper.initNoDeviceInfoRetrofit();
            }
            //先获取服务配置，获取到需要的数据
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
            // The callback ignores both result and error, so the agreement check proceeds even
            // when the config fetch failed.
            fetchServiceConfigData(new Callback<XDGServerConfig>() {
                @Override
                public void onCallback(XDGServerConfig config, XDGError tdsError) {
                    TDSToastManager.instance().dismiss();
                    checkAgreement(callback);
                }
            });
        }
    }

    private void checkAgreement(XDGInitCallback callback) {
        // 检查协议弹框
        final AgreementCheckResult result = AgreementUtils.checkAgreementStatus();
        if (result.needShow) {

            final AgreementConfig agreementConfig = XDConfigManager.getInstance().getXdConfig().agreementConfig;
            String agreementRegion = agreementConfig.agreementRegion;
            // Privacy type for logging is chosen from the agreement region: "KR" gives 2, "US"
            // gives 3, and any other region, including null, gives 1.
            int privacyType = 1;
            if ("KR".equals(agreementRegion)) {
                privacyType = 2;
            } else if ("US".equals(agreementRegion)) {
                privacyType = 3;
            }
            // Copied into a final local because privacyType is reassigned above and the anonymous
            // callback may only capture effectively final variables.
            final int tempPrivacyType = privacyType;
            // Init continues only from onAgree; until the user agrees, neither
            // initAfterAgreementAgreed nor the init callback runs.
            AgreementDialogFragment fragment = AgreementDialogFragment.newInstance(result.firstCheck, agreementConfig, new AgreementDialogFragment.AgreementCallback() {
                @Override
                public void onAgree() {
                    // 协议同意后续操作
                    AgreementLogger.getInstance().loginAgreePrivacy(tempPrivacyType);
                    // The agreed version is saved before init continues, so the next launch's
                    // checkAgreementStatus can see it.
                    AgreementUtils.updateSavedCurrentAgreementVersion(XDConfigManager.getInstance().getXdConfig().agreementConfig);
                    initAfterAgreementAgreed(callback);
                }
            });
            // Shown with the Activity's framework FragmentManager; the "ask" event is logged after
            // the dialog is shown.
            fragment.show(mWeakRefActivity.get().getFragmentManager(), "AgreementDialogFragment");
            AgreementLogger.getInstance().loginAskPrivacy(privacyType);
        } else {
            //不需要签署协议，直接进行初始化
            initAfterAgreementAgreed(callback);
        }
    }

    private void initAfterAgreementAgreed(XDGInitCallback callback) {
        // Avoids registering the device-info retrofit a second time when the global path already
        // did so in internalInit.
        if (!SkynetInitiator.getInstance().isRetrofitWithDeviceInfoRegistered) {
            initSkynetWithDeviceInfo();
        }

        // Seeds the session region from local device location; the global branch below may later
        // replace it with an IP-based result.
        CurrentSessionDataManager.getInstance().setCurrentRegionInfo(LocationUtil.getLocalLocationParam(mWeakRefActivity.get()));
        initOtherComponent();

        // The flag is set before the success callback, so the game can call SDK methods from
        // inside initCallback.
        initialized = true;
        if (callback != null) {
            callback.initCallback(true, "");
        }
        TDSToastManager.instance().dismiss();

        // For CN, server config is fetched only now. If the saved CN agreement still holds the
        // base placeholder version, it is replaced by the server's agreement config. For example,
        // a saved version equal to BASE_CN_AGREEMENT_VERSION is overwritten, while any other saved
        // version is kept.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            fetchServiceConfigData(new Callback<XDGServerConfig>() {
                @Override
                public void onCallback(XDGServerConfig serverConfig, XDGError tdsError) {
                    if (serverConfig != null && tdsError == null) {
                        TDSConfig tdsConfig = serverConfig.getConfigs();
                        if (tdsConfig != null) {
                            AgreementConfig serverAgreementConfig = tdsConfig.agreementConfig;
                            if (EnvHelper.isLogDebuggable()) {
                                TDSLogger.d("convertServerConfig -> serverAgreementConfig: " + (serverAgreementConfig != null ? serverAgreementConfig.toString() : "null"));
                            }
                            if (serverAgreementConfig != null) {
                                //本地保存的是动态latest版本时，用服务端返回的版本更新
                                AgreementConfig savedAgreementConfig = AgreementUtils.getCurrentSavedAgreementConfig(XDConfigManager.BASE_CN_AGREEMENT_REGION);
                                if (EnvHelper.isLogDebuggable()) {
                                    TDSLogger.d("convertServerConfig -> savedAgreementConfig: " + (savedAgreementConfig != null ? savedAgreementConfig.toString() : "null"));
                                }
                                if (savedAgreementConfig != null) {
                                    if (XDConfigManager.BASE_CN_AGREEMENT_VERSION.equals(savedAgreementConfig.agreementVersion)) {
                                        AgreementUtils.updateSavedCurrentAgreementVersion(serverAgreementConfig);
                                    }
                                }
                            }
                        }
                    }
                    // Runs whether or not the config fetch succeeded, so a failed fetch still
                    // attempts the agreement upload.
                    uploadAgreementConfirm(XDConfigManager.BASE_CN_AGREEMENT_REGION);
                }
            });
        } else {
            //国际服
            requestIpInterface4RegionInfo(
                    new Callback<XDGRegionInfo>() {
                        @Override
                        public void onCallback(
                                XDGRegionInfo regionInfo, XDGError error) {
                            if (regionInfo != null && error == null) {
                                CurrentSessionDataManager.getInstance().setCurrentRegionInfo(regionInfo);
                            } else {
                                // 缓存不为空
                                XDGRegionInfo cachedRegionInfo = LocalCacheManager.getRegionInfoCache();
                                if (cachedRegionInfo != null) {
                                    CurrentSessionDataManager.getInstance().setCurrentRegionInfo(cachedRegionInfo);
                                }
                            }
                        }
                    });

            AgreementConfig agreementConfig = XDConfigManager.getInstance().getXdConfig().agreementConfig;
            if (agreementConfig != null) {
                //国际服初始化成功，才上传协议签署状态
                uploadAgreementConfirm(agreementConfig.agreementRegion);
            }
        }
    }

    private void initSkynetWithDeviceInfo() {
        // Starts the advertising-id fetch on the IO scheduler and drops its result here; Skynet
        // initialisation below does not wait for it.
        GoogleAdsIdUtils.fetchGoogleAdsIdAsync(mWeakRefActivity.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new Callback<String>() {
                    @Override
                    public void onCallback(String result, XDGError tdsError) {

                    }
                }));
        // Registers device-info networking with the clientId and the channel from tapSdkConfig, so
        // it reads mXdConfig.tapSdkConfig directly.
        ApiHelper.initSkynet(mWeakRefActivity.get().getApplicationContext(), mXdConfig.clientId, mXdConfig.tapSdkConfig.tapDBConfig.channel);
    }

    private void uploadAgreementConfirm(String agreementRegion) {
        // Reads the locally saved agreement for the region; nothing is sent when none is saved or
        // when it is already marked uploaded, so each saved agreement is uploaded once on success.
        AgreementConfig agreementConfig = AgreementUtils.getCurrentSavedAgreementConfig(agreementRegion);
        if (agreementConfig != null && !agreementConfig.isUserAgreementUploaded) {
            AgreementConfirmParam param = new AgreementConfirmParam(XDConfigManager.getInstance().getXDClientId(), CurrentSessionDataManager.getInstance().getGuestUniqueID(), agreementConfig.agreementRegion, agreementConfig.agreementVersion);
            Skynet.getService("tds", TDSGlobalCoreService.class)
                    .uploadAgreementConfirm(param)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AbstractSubscriber<>(new CallbackStub<AgreementConfirmResult>() {
                        @Override
                        public void onCallback(AgreementConfirmResult result, XDGError tdsError) {
                            TDSLogger.i("uploadAgreementConfirm result: " + (result != null ? result.toString() : "null") + ", errorMsg: " + (tdsError != null ? tdsError.getDetailDebugMsg() : ""));
                            if (result != null && tdsError == null) {
                                // On success the uploaded flag is set on the current config's
                                // agreementConfig, not on the saved copy read above, and that
                                // config is then saved.
                                AgreementConfig agreementConfig = XDConfigManager.getInstance().getXdConfig().agreementConfig;
                                agreementConfig.isUserAgreementUploaded = true;
                                AgreementUtils.updateSavedCurrentAgreementVersion(agreementConfig);
                            }
                        }
                    }));
        }
    }

    /**
     * Chooses the endpoint: outside CN without a signed agreement it uses the unauthenticated
     * service, sending clientId, language and target region explicitly; otherwise it uses the
     * "tds" service, which carries the common parameters.
     */
    private void fetchServiceConfigData(final Callback<XDGServerConfig> callback) {
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("fetchServiceConfigData ----->");
        }
        AgreementConfig agreementConfig = mXdConfig.agreementConfig;
        //如果为国际服，没有初始化带设备信息的retrofit，且协议没有同意的情况，需要用无设备信息的不具备auth信息的retrofit获取
        Observable<XDGServerConfig> configObservable;
        if (!XDConfigManager.getInstance().isRegionTypeCN() && (agreementConfig == null || !AgreementUtils.isGlobalAgreementSigned(agreementConfig.agreementRegion))) {
            configObservable = Skynet.getService("xd-cn_retrofit_without_device_info", TDSGlobalCoreService.class)
                    .fetchConfigWithoutCommonParams(mXdConfig.clientId, Res.INSTANCE.getLang(), EnvHelper.getTargetCountryOrRegion());
        } else {
            configObservable = Skynet.getService("tds", TDSGlobalCoreService.class)
                    .fetchTDSCoreConfig();
        }
        // convertServerConfig runs before the caller's callback, so the caller already sees the
        // updated configuration.
        configObservable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new CallbackStub<XDGServerConfig>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCallback(XDGServerConfig result, XDGError tdsError) {
                        convertServerConfig(result, tdsError);
                        if (callback != null) {
                            callback.onCallback(result, tdsError);
                        }
                    }
                }));
    }

    /**
     * Always hides the loading indicator; only a response with no error is cached and merged into
     * XDConfigManager, so a failure leaves the previous config in place.
     */
    private void convertServerConfig(XDGServerConfig serverConfig, XDGError tdsServerError) {
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("fetchServiceConfigData.serverConfig:" + serverConfig + ", tdsServerError: " + tdsServerError);
        }
        TDSToastManager.instance().dismiss();
        if (serverConfig != null && tdsServerError == null) {
            LocalCacheManager.saveServerConfig(serverConfig);
            XDConfigManager.getInstance().updateXDConfigByServerConfig(serverConfig);
        }
    }

    @Override
    public void setCurrentUserPushServiceEnable(boolean enable) {
        // The user id is resolved as a string; with no logged-in user, or on an exception, it
        // stays empty and the call does nothing.
        XDGUser user;
        String userId = "";
        try {
            user = GlobalUserStore.INSTANCE.getCurrentXDUser();
            if (user != null) {
                userId = String.valueOf(user.getId());
            }
        } catch (Exception exception) {
            TDSLogger.e(exception.getMessage());
            exception.printStackTrace();
        }
        if (!TextUtils.isEmpty(userId)) {
            FirebaseConfigManager.getInstance().enableFirebaseMessage(userId, enable);
        }
    }

    @Override
    public boolean isCurrentUserPushServiceEnable() {
        XDGUser user;
        String userId = "";
        try {
            user = GlobalUserStore.INSTANCE.getCurrentXDUser();
            if (user != null) {
                userId = String.valueOf(user.getId());
            }
        } catch (Exception exception) {
            TDSLogger.e(exception.getMessage());
            exception.printStackTrace();
        }
        // Without a current user, push is reported as disabled rather than asking Firebase.
        if (!TextUtils.isEmpty(userId)) {
            return FirebaseConfigManager.getInstance().isFirebaseMessageEnabled(userId);
        }
        return false;
    }

    @Override
    public void report(String serverId, String roleId, String roleName, String defaultUserId) {
        Uri reportUri = null;
        try {
            // A null or unparseable reportUrl leaves reportUri null and the report page is not
            // opened.
            reportUri = Uri.parse(mXdConfig.reportUrl);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (reportUri == null) {
            TDSLogger.e("open report error , can't transform report url");
            return;
        }
        // The query parameter names declared in reportUrl act as a whitelist for the values
        // collected below.
        Set<String> queryParamKeys = reportUri.getQueryParameterNames();
        HashMap<String, String> paramsMap = new HashMap<>();
        if (!TextUtils.isEmpty(mXdConfig.clientId)) {
            paramsMap.put("client_id", mXdConfig.clientId);
        }
        if (!TextUtils.isEmpty(serverId)) {
            paramsMap.put("server_id", serverId);
        }
        if (!TextUtils.isEmpty(roleId)) {
            paramsMap.put("role_id", roleId);
        }
        if (!TextUtils.isEmpty(roleName)) {
            paramsMap.put("role_name", roleName);
        }
        String region = XDConfigManager.getInstance().getCountryOrRegion();
        if (!TextUtils.isEmpty(region)) {
            paramsMap.put("region", region);
        }
        if (GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
            XDAccessToken token = GlobalUserStore.INSTANCE.getCurrentAccessToken();
            if (token != null) {
                paramsMap.put("access_token", token.getKid());
            }
        }
        if (GlobalUserStore.INSTANCE.getCurrentXDUser() != null) {
            paramsMap.put("user_id", String.valueOf(GlobalUserStore.INSTANCE.getCurrentXDUser().getId()));
        } else {
            // With no logged-in user, the caller's defaultUserId is used, even if it is null.
            paramsMap.put("user_id", defaultUserId);
        }
        paramsMap.put("sdk_ver", SkynetInitiator.SDK_VERSION_NAME);
        paramsMap.put("sdk_lang", Lang.langToSimpleLocal(Res.INSTANCE.getLang()));
        // App version fields are always sent empty when the URL declares them.
        paramsMap.put("app_ver", "");
        paramsMap.put("app_ver_code", "");
        paramsMap.put("res", DeviceUtils.getScreenResolution(mWeakRefActivity.get()));
        paramsMap.put("cpu", DeviceUtils.getCpuInfo());
        paramsMap.put("mem", DeviceUtils.getTotalRAM());
        paramsMap.put("pt", "Android");
        paramsMap.put("os", DeviceUtils.getOSVersion());
        paramsMap.put("brand", DeviceUtils.getDeviceName());
        paramsMap.put("mod", Build.MODEL);
        paramsMap.put("game_name", !TextUtils.isEmpty(mXdConfig.gameName) ?
                mXdConfig.gameName : "");

        // 只保留举报地址中声明的参数
        Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!queryParamKeys.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }

        // Rebuilds the URL from scheme, authority and path only, so the original query values are
        // discarded and replaced by the filtered map.
        Uri fullRouteUri = new Uri.Builder()
                .scheme(reportUri.getScheme())
                .encodedAuthority(reportUri.getEncodedAuthority())
                .path(reportUri.getPath())
                .build();

        Uri finalUri = HttpUtils.buildUri(fullRouteUri, paramsMap);
        // Logs the base URL and only the parameter names, keeping values such as the access token
        // out of the log.
        TDSLogger.i("reportUrl:" + fullRouteUri.toString());
        TDSLogger.i("paramsMap:" + paramsMap.keySet().toString());

        ReportDialogFragment fragment = ReportDialogFragment.newInstance(Res.getStringValue(mWeakRefActivity.get(), "tds_custom_service"), finalUri.toString());
        fragment.show(mWeakRefActivity.get().getFragmentManager(), WebViewDialogFragment.TAG);
    }

    @Override
    public void trackUser(String userId) {
        XDGTrackerManager.getInstance().trackUser(userId);
    }

    @Override
    public void trackRole(String serverId, String roleId, String roleName, int roleLevel) {
        // Argument order differs from this method's parameters: roleId, roleName and serverId are
        // passed in that order to the tracker's overload.
        XDGTrackerManager.getInstance().trackUser(roleId, roleName, serverId, roleLevel);
    }

    @Override
    public void setAFCustomerId(String afCustomerId) {
        XDGTrackerManager.getInstance().setAFCustomerId(afCustomerId);
    }

    @Override
    public void trackEvent(String eventName) {
        XDGTrackerManager.getInstance().trackEvent(eventName);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> properties) {
        XDGTrackerManager.getInstance().trackEvent(eventName, properties);
    }

    @Override
    public void trackAchievement() {
        XDGTrackerManager.getInstance().trackAchievement();
    }

    @Override
    public void eventCompletedTutorial() {
        XDGTrackerManager.getInstance().eventCompletedTutorial();
    }

    @Override
    public void eventCreateRole() {
        XDGTrackerManager.getInstance().eventCreateRole();
    }

    @Override
    public void storeReview() {
        // Does nothing when the held Activity is gone or finishing.
        if (ActivityUtils.isActivityNotAlive(mWeakRefActivity.get())) return;
        try {
            Uri uri = Uri.parse("market://details?id=" + mWeakRefActivity.get().getPackageName());
            Intent goMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Targets the Play Store app package directly; if that app is missing, startActivity
            // throws and the catch falls back to the web store page in any browser.
            goMarketIntent.setPackage("com.android.vending");
            mWeakRefActivity.get().startActivity(goMarketIntent);
        } catch (Error | Exception error) {
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                        + mWeakRefActivity.get().getPackageName());
                Intent goMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
                mWeakRefActivity.get().startActivity(goMarketIntent);
            } catch (Error | Exception e) {
                TDSLogger.e(error.getMessage());
            }
        }

    }

    @Override
    public void getRegionInfo(final Callback<XDGRegionInfo> callback) {
        // Lookup priority: with a network, the IP service first, then the cached region, then
        // device location; offline, the IP step is skipped. The callback always receives a null
        // error, so it never sees a failure.
        boolean isNetworkActive = NetworkStatusHelper.isNetworkAvailable(LifeUtil.getApp());
        if (isNetworkActive) {
            requestIpInterface4RegionInfo(
                    new Callback<XDGRegionInfo>() {
                        @Override
                        public void onCallback(
                                XDGRegionInfo regionInfo, XDGError error) {
                            if (regionInfo != null && error == null) {
                                callback.onCallback(regionInfo, null);
                            } else {
                                XDGRegionInfo cachedRegionInfo = LocalCacheManager.getRegionInfoCache();
                                if (cachedRegionInfo != null) {
                                    callback.onCallback(cachedRegionInfo, null);
                                } else {
                                    // 取手机本地的地区信息
                                    callback.onCallback(
                                            LocationUtil.getLocalLocationParam(LifeUtil.getApp()), null);
                                }
                            }
                        }
                    });
        } else {
            XDGRegionInfo cachedRegionInfo = LocalCacheManager.getRegionInfoCache();
            if (cachedRegionInfo != null) {
                callback.onCallback(cachedRegionInfo, null);
            } else {
                callback.onCallback(LocationUtil.getLocalLocationParam(LifeUtil.getApp()), null);
            }
        }
    }

    private void requestIpInterface4RegionInfo(Callback<XDGRegionInfo> callback) {
        // Fetches the raw IP-area response as a string on the IO scheduler and delivers it on the
        // main thread.
        Observable<String> observable = Skynet.getService("xdg_auto_ip", IpApiService.class).getAreaInformation();
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new CallbackStub<String>() {
                    @Override
                    public void onCallback(String result, XDGError error) {
                        // A non-empty body that parses is tagged as "ip", cached for later
                        // fallbacks and delivered; an empty or unparseable body yields (null,
                        // error), where error may itself be null.
                        if (!TextUtils.isEmpty(result) && error == null) {
                            XDGRegionInfo regionInfo = GsonUtils.json2Obj(result, XDGRegionInfo.class);
                            if (regionInfo != null) {
                                regionInfo.locationInfoType = "ip";
                                LocalCacheManager.saveRegionInfo(regionInfo);
                                callback.onCallback(regionInfo, null);
                                return;
                            }
                        }
                        callback.onCallback(null, error);
                    }
                }));
    }
}
