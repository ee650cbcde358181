/*
 * Connects a game engine activity to TapTap login, anti-addiction checks, rewarded video ads,
 * TapPayment, Alipay and WeChat Pay, and reports each outcome back to the engine through native
 * result calls or JSON events posted to Lua. The engine is expected to call the setters (region,
 * client token, server URL, anti-addiction, ad ids, TapDB flag) before initSDK, which reads those
 * fields on the UI thread to choose between a login-only init and a full bootstrap, and then
 * brings up the optional modules. Login runs loginSDK, then the TapTap login callbacks, then the
 * anti-addiction startup when enabled, and ends in preNativeLoginSuccess, which reports the user
 * name.
 */
package com.sdk.taptap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.github.welnerix.BuildConfig;
import com.google.gson.reflect.TypeToken;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.payment.ListCallback;
import com.tapsdk.payment.PurchaseCallback;
import com.tapsdk.payment.TapPayment;
import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.exceptions.TapPaymentException;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.Profile;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.net.Api;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.entities.TapPaymentConfig;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.gson.Gson;
import com.tds.themis.Themis;
import com.tds.themis.ThemisCallBack;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.libsdl.app.SDLActivity;

import xd.sce.game.JniDiagnosticReporter;
import xd.sce.game.LuaNormalEvent;
import xd.sce.game.SCEGameLauncher;
import xd.sce.game.SDKErrorCode;
import xd.sce.game.WebViewFragment;

public class TaptapLauncher extends SCEGameLauncher implements TapLoginHelper.TapLoginResultCallback {
    /**
     * Created by initWxpay inside initSDK; wxpay and isWXPaySupported dereference it, so they
     * depend on initSDK having run.
     */
    public IWXAPI wxpayApi;
    private void initWxpay() {
        wxpayApi = WXAPIFactory.createWXAPI(this, "", true);
    }
    /**
     * Bound to the main looper so logoutSDK can run SDK logout on the UI thread whichever thread
     * calls it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    String taptapClientId = "";
    String taptapClientToken = "";
    String taptapServerUrl = "";
    /**
     * initSDK treats any nonzero value as the international region, not only 1.
     */
    int taptapRegion = 0; //0 cn; 1 intl
    /**
     * Read by initSDK, onLoginSuccess, logoutSDK and onDestroy, so set it before initSDK and keep
     * it stable; the anti-addiction kit is only initialized when this was true during initSDK.
     */
    boolean enableAntiAddict;
    /**
     * Only takes effect in the bootstrap branch of initSDK, which runs when a server URL has been
     * set.
     */
    boolean tabDBEnable;
    String tapClientId = "";
    String xdClientId = "";
    /**
     * Ads count as enabled only when this is non-empty, and initSDK parses it with Long.parseLong,
     * so it must hold digits only or the UI-thread init throws NumberFormatException.
     */
    String adMediaId = "";
    String adMediaName = "";
    /**
     * Used as the ad space id for every rewarded video request.
     */
    int adPosId = 0;
    String adKey = "";

    /**
     * Shows a short toast, posting to the UI thread so any thread may call it.
     */
    void info(String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null and empty media ids both give false, which keeps ad init skipped and makes
     * showRewardVideoAd reply "api not open".
     */
    boolean enableAd() {
        return adMediaId != null && adMediaId.length() > 0;
    }

    /**
     * When the command line contains "url_launch", a new intent restarts the whole app instead of
     * being delivered to this instance; otherwise the intent is stored so later getIntent calls
     * see it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (this.getCommandLine().contains("url_launch")) {
            // Clearing the task makes the relaunched activity start from scratch rather than reuse
            // this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.getApplication().startActivity(intent);
            // The process is killed right after startActivity so no state from the old run
            // survives into the relaunched activity.
            android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
            System.exit(0);
        } else {
            super.onNewIntent(intent);
            this.setIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate, which is why it comes
        // first.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        String siginitialize = "MCBm/cT9zD7ukBW+ZufJq78C6/Ic7COmrntqZcOq+Fw6C5iaQ9HDNeNgGgDJe9V5iozhefpnO6DezUo6XMgT5V8JPj9XJ769UHbikaRhw8CvDu2ehdOopEpGcFFVxruB5NxO20hyAhRp8Sg0am7oicTX4PrY+4SX1mFm08fvrXrtVVANMnrSW9zed4NH0gyL48GI7JIcyeaQqRv3qNE6xUiRWWY6XvAgKRyA1puzWZsZvJT0zcFL2AKf86nN6Mjhw66P0gY3UF9IPknW3C6eGl+cpfXnNk/68NOkFlr1RBwLd0PgRu2IlDG40FakmIC9mZtA/rvQpfHmpHB0Cu11ilxusUyBPj+g7L3M+m6culC/AuvyHOwjpq57amXDqvhcOguYmkPRwzXjYBoAyXvVeYqM4Xn6Zzug3s1KOlzIE+Vp5HABZYFG3hZF04Vs65Uf1XJXBiMFBE6Tk4+M+Ya7Dl1QV0pJTENG";
        // Themis is initialized with the embedded string before its callback is set and before the
        // native reporter is marked ready.
        Themis.initAll(siginitialize);//Themis相关功能初始化
        // Themis 排查接口集成
        JniDiagnosticReporter.markReady();
        // The callback supplies engine-side extra info from native code, an empty exception
        // message, and echoes the argument of getExtraMessageEx unchanged; state changes are
        // ignored.
        Themis.setCallback(new ThemisCallBack() {
            @Override
            public void onHandleThemisState(int state, String s) {
            }

            @Override
            public String getExtraMessage() {
                //获取引擎侧自定义信息
                return themisGetExtraMessage();
            }

            @Override
            public String getExceptionMessage() {
                return "";
            }

            @Override
            public String getExtraMessageEx(String s) {
                return s;
            }
        });
        // Diagnostics are set up before super.onCreate so they are active while the base activity
        // starts.
        this.enableResourceErrorReporting();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void uninitSDK() {

    }

    public void initPrivacyInfo() {
        initPrivacyInfoHandler();
    }

    /**
     * All work runs on the UI thread in this order: test host redirection, client ids, login or
     * bootstrap init, anti-addiction, ads, privacy info, WeChat Pay, battery events, and finally
     * the success report. INIT_SUCCESS is sent regardless of which optional modules were enabled;
     * an exception in an earlier step keeps it from being sent.
     */
    @Override
    public void initSDK(String tapclientid) {
        android.util.Log.v(TAG, "init sdk for " + tapclientid);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In RND builds each TapTap host is mapped to a test host; the mapping is
                // registered before any SDK init so the SDKs send their requests to the replaced
                // hosts.
                if (BuildConfig.RND) {
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://accounts.taptap.cn", "https://accounts.xdrnd.cn");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://open.tapapis.cn", "https://open.api.xdrnd.cn");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://accounts.tapapis.cn", "https://oauth.api.xdrnd.cn");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://www.taptapauth.com", "https://accounts-io.xdrnd.com");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://open.tapapis.com", "https://open.api.xdrnd.com");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://accounts.tapapis.com", "https://oauth.api.xdrnd.com");
                    HostReplaceUtil.getInstance().addReplacedHostPair("https://tds-tapsdk.cn.tapapis.com", "https://tds-api.xdrnd.com");
                }
                taptapClientId = tapclientid;
                tapClientId = tapclientid;
                // An empty server URL selects a login-only init; otherwise TapBootstrap is used
                // with the client token, server URL and TapDB setting. For example region 1 gives
                // RegionType.IO here and region type 1 in the bootstrap builder.
                if (taptapServerUrl.length() == 0) {
                    LoginSdkConfig taptapSdkConfig = new LoginSdkConfig();
                    taptapSdkConfig.regionType = taptapRegion == 0 ? RegionType.CN : RegionType.IO;
                    TapLoginHelper.init(SDLActivity.getContext(), tapclientid, taptapSdkConfig);
                } else {
                    TapDBConfig tapDBConfig = new TapDBConfig();
                    tapDBConfig.setEnable(tabDBEnable);

                    TapConfig.Builder builder = new TapConfig.Builder()
                            .withAppContext(SDLActivity.getContext())
                            .withClientId(tapclientid)
                            .withClientToken(taptapClientToken)
                            .withServerUrl(taptapServerUrl)
                            .withRegionType(taptapRegion == 0 ? 0 : 1)
                            .withTapDBConfig(tapDBConfig);
                    // Payment config follows the region: region 0 uses "CN" and "zh_CN", any other
                    // value uses "US" and "en_US".
                    if (BuildConfig.USE_TAPPAYMENT) {
                        TapPaymentConfig paymentConfig = new TapPaymentConfig.Builder()
                                .withRegionId(taptapRegion == 0 ? "CN" : "US")
                                .withLanguage(taptapRegion == 0? "zh_CN" : "en_US")
                                .build();
                        builder.withTapPaymentConfig(paymentConfig);
                    }
                    Log.i(TAG, "run: tap boostrap");
                    TapBootstrap.init(TaptapLauncher.this, builder.build());
                }
                // Switch-account and age-range options are turned off, and the callback registered
                // below decides how each anti-addiction result affects login.
                if (enableAntiAddict) {
                    Config antiAddictConfig = new Config.Builder()
                            .showSwitchAccount(false)
                            .withClientId(tapclientid)
                            .useAgeRange(false)
                            .build();
                    AntiAddictionUIKit.init(TaptapLauncher.this, antiAddictConfig);
                    android.util.Log.d(TAG, "set anti addict callback:");
                    AntiAddictionUIKit.setAntiAddictionCallback(new AntiAddictionUICallback() {
                        @Override
                        public void onCallback(int code, Map<String, Object> param) {
                            android.util.Log.d(TAG, "anti addict:" + code);
                            // Code 500 completes the pending login, 1001 and any unlisted code log
                            // the user out, and 1000 and 1095 are ignored.
                            if (code == 500) {
                                preNativeLoginSuccess();
                            } else if (code == 1001) {
                                logoutSDK();
                            } else if (code == 1000 || code == 1095 || code == 1000) {
                            } else {
                                logoutSDK();
                            };
                        }
                    });
                }
                // adNative is only created here, so showRewardVideoAd relies on ads having been
                // enabled during this init.
                if (enableAd()) {
                    TapAdConfig config = new TapAdConfig.Builder()
                            .withMediaId(Long.parseLong(adMediaId))
                            .withMediaName(adMediaName)
                            .withMediaKey(adKey)
                            .withMediaVersion("1")
                            .withGameChannel("taptap1")
                            .withTapClientId(tapclientid)
                            .withCustomController(new TapAdCustomController() {


                                @Override
                                public boolean isCanUseLocation() {
                                    return true;
                                }

                            })
                            .build();

                    TapAdSdk.init(TaptapLauncher.this, config);
                    adNative = TapAdManager.get().createAdNative(TaptapLauncher.this);

                }
                //隐私协议
                initPrivacyInfo();

                //初始化微信支付
                initWxpay();

                //初始化电量统计事件
                initBatteryEvent();

                nativeInitResult(SDKErrorCode.InitErrorCode.INIT_SUCCESS);
            }
        });
    }

    /**
     * Builds the user name sent to the engine by joining two values with "$". With token
     * verification on, it is mac_key$access_token; with it off, unionid$name. If the profile or
     * the token is missing, LOGIN_SUCCESS is still reported, but with an empty name.
     */
    void preNativeLoginSuccess() {
        Profile currentProfile = TapLoginHelper.getCurrentProfile();
        String username = "";
        AccessToken token = TapLoginHelper.getCurrentAccessToken();
        if (currentProfile != null && token != null) {
            if (BuildConfig.TOKEN_VERIFICATION) {
                Log.i(TAG, "Login success => token verification");
                username = token.mac_key + "$" + token.access_token;
            } else {
                Log.i(TAG, "Login success => no token verification");
                username = currentProfile.getUnionid() + "$" + currentProfile.getName();
            }
        } else {
            username = "";
        }
        nativeLoginResult(SDKErrorCode.LoginErrorCode.LOGIN_SUCCESS, username, "");
    }
    /**
     * Passed as the permission argument to startTapLogin, so setLoginParamSDK must run before
     * loginSDK to have any effect.
     */
    String loginParam = "basic_info";
    public void setLoginParamSDK(String param) {
        loginParam = param;
        Log.i(TAG, "SDK ==> set login param: " + loginParam);
    }

    /**
     * Registers this activity for login results, then tries to fetch the profile for the stored
     * token. On success the interactive login is skipped and onLoginSuccess runs directly; on
     * failure the TapTap login UI starts, and its result comes back through onLoginSuccess,
     * onLoginCancel or onLoginError.
     */
    @Override
    public void loginSDK() {
        Log.i(TAG, "loginSDK: ");
        TapLoginHelper.registerLoginCallback(this);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Profile
                        .fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
                            @Override
                            public void onSuccess(Profile profile) {
                                Log.i(TAG, "get CurrentAccessToken success");
                                onLoginSuccess(TapLoginHelper.getCurrentAccessToken());
                            }

                            @Override
                            public void onError(Throwable error) {
                                Log.i(TAG, "get CurrentAccessToken failed");
                                TapLoginHelper.startTapLogin(TaptapLauncher.this, loginParam);
                            }
                        });
            }
        });
    }

    /**
     * Posted through the main-thread handler because the anti-addiction callback also calls this
     * method. LOGOUT_SUCCESS is always reported after the SDK logout.
     */
    @Override
    public void logoutSDK() {
        this.handler.post(new Runnable() {
            public void run() {
                TapLoginHelper.logout();
                if (enableAntiAddict) {
                    AntiAddictionUIKit.exit();
                }
                nativeLogoutResult(SDKErrorCode.LogoutErrorCode.LOGOUT_SUCCESS);
            }
        });
    }

    public void setEnableAntiAddict(boolean b) {
        enableAntiAddict = b;
    }

    public void setTaptapClientToken(String clientToken) {
        taptapClientToken = clientToken;
    }

    public void setTaptapServerUrl(String serverUrl) {
        taptapServerUrl = serverUrl;
    }

    /**
     * Expects a current profile to exist. With anti-addiction on, the report to the engine is
     * postponed until the kit's callback returns code 500, which then calls preNativeLoginSuccess.
     */
    @Override
    public void onLoginSuccess(AccessToken token) {
        String id = TapLoginHelper.getCurrentProfile().getUnionid();
        if (enableAntiAddict) {
            AntiAddictionUIKit.startup(this, true, id);
        } else {
            preNativeLoginSuccess();
        }
    }

    @Override
    public void onLoginCancel() {
        // The message takes the place of the user name.
        nativeLoginResult(SDKErrorCode.LoginErrorCode.LOGIN_FAILED, "login canceled", null);
    }

    @Override
    public void onLoginError(AccountGlobalError error) {
        // The error message goes in the user name slot, the same way cancel passes its message.
        nativeLoginResult(SDKErrorCode.LoginErrorCode.LOGIN_FAILED, error.getMessage(), null);
    }

    /**
     * Shows the pay URL in a WebViewFragment whose client intercepts every navigation, hands
     * Alipay links to the Alipay app or PayTask, and closes the dialog once Alipay has taken over.
     */
    void alipay(String alipayUrl) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                class AlipayPageClient extends WebViewClient {
                    /**
                     * Volatile because it is set by bind after construction and read by
                     * asyncClose, which may run on a callback thread.
                     */
                    private volatile WebViewFragment dialog;
                    /**
                     * Ensures the dialog is dismissed at most once, even though both the scheme
                     * branch and the PayTask branch call asyncClose.
                     */
                    private final AtomicBoolean closeRequested = new AtomicBoolean(false);

                    void bind(WebViewFragment dialog) {
                        this.dialog = dialog;
                    }

                    /**
                     * The early check only avoids posting needless work; the real guard is the
                     * getAndSet on the UI thread, so two quick calls still dismiss only once.
                     */
                    public void asyncClose() {
                        WebViewFragment currentDialog = dialog;
                        if (currentDialog == null || closeRequested.get()) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (closeRequested.getAndSet(true)) {
                                    return;
                                }
                                // Dismissal is skipped when the activity is going away or the
                                // fragment is no longer attached, because the fragment manager
                                // cannot handle it then.
                                if (isFinishing() || isDestroyed() || !currentDialog.isAdded() || currentDialog.isRemoving()) {
                                    return;
                                }
                                try {
                                    // dismissAllowingStateLoss lets the close succeed even after
                                    // the activity has saved its state.
                                    currentDialog.dismissAllowingStateLoss();
                                } catch (IllegalStateException e) {
                                    Log.w(TAG, "pay dialog close skipped: " + e);
                                }
                            }
                        });
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Alipay scheme links are opened in the Alipay app through ACTION_VIEW; if
                        // no app handles them, startActivity throws and the original pay URL is
                        // opened with openUrl instead. The dialog closes in both cases.
                        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                            try {
                                // 以下方法，打开支付宝
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                // Lua receives pay=true as soon as the Alipay app opens, before
                                // any payment result is known.
                                postNormalLuaEvent("pay", true, "pay in app");
                            } catch (Exception e) {
                                openUrl(alipayUrl);
                            }
                            asyncClose();
                            return true;
                        }
                        // For other URLs PayTask decides whether this is an Alipay H5 payment it
                        // can take over; its result arrives in onPayResult, where result code
                        // "9000" counts as success.
                        PayTask alipay = new PayTask(TaptapLauncher.this);
                        boolean jumpToAlipay = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                            @Override
                            public void onPayResult(H5PayResultModel model) {
                                boolean success = model.getResultCode().equals("9000");
                                postNormalLuaEvent("pay", success, "");
                            }
                        });
                        // When PayTask declines the URL, it is loaded in the same WebView; the
                        // method returns true in both branches because the client itself handles
                        // every load.
                        if (!jumpToAlipay) {
                            webView.loadUrl(url);
                        } else {
                            asyncClose();
                        }
                        return true;
                    }
                }
                // The client is created before the dialog and bound after it, because the dialog
                // needs the client and asyncClose needs the dialog.
                AlipayPageClient callback = new AlipayPageClient();
                WebViewFragment dialog = WebViewFragment.newInstance(alipayUrl, callback);
                callback.bind(dialog);
                dialog.show(getFragmentManager(), "pay_fragment");
            }
        });
    }

    /**
     * Does nothing unless the build uses TapPayment. pid carries a JSON-encoded SkuDetails; if it
     * fails to decode, Lua gets pay=false with "invalid product". Purchase code 0 is reported as
     * success.
     */
    void payWithWeb(String orderno, String pid, String currencyCode, double price, String roleId, String serverId, String roleName) {
        if (BuildConfig.USE_TAPPAYMENT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SkuDetails skudetail = jsonDecode(pid, SkuDetails.class);
                    if (skudetail != null) {
                        TapPayment.launchBillingFlow(TaptapLauncher.this, skudetail, roleId, serverId, roleId, new PurchaseCallback() {
                            @Override
                            public void onPurchaseUpdated(int code, String msg) {
                                Log.i(TAG, "[pay]" + msg);
                                postNormalLuaEvent("pay", (code == 0), msg);
                            }
                        });
                        return;
                    }
                    postNormalLuaEvent("pay", false, "invalid product " + pid);
                    Log.e(TAG, "[pay] invalid product:" + pid);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The anti-addiction session is left before the activity is torn down, and only if the kit
        // was enabled.
        if (enableAntiAddict) {
            AntiAddictionUIKit.leaveGame();
        }
        super.onDestroy();
    }

    public String getAntiAddictToken() {
        return AntiAddictionUIKit.currentToken();
    }

    /**
     * Reports a completed payment amount to the anti-addiction kit; Lua gets either the result
     * object or only the error message under "submit_pay".
     */
    public void submitPay(long amount) {
        AntiAddictionUIKit.submitPayResult(amount, new com.tapsdk.antiaddiction.Callback<SubmitPayResult>() {
            @Override
            public void onSuccess(SubmitPayResult result) {
                Log.i("[pay] java", result.toString());
                postToLua("submit_pay", result);
            }

            @Override
            public void onError(Throwable e) {
                Log.i("[pay] java", e.toString());
                postToLua("submit_pay", e.getMessage());
            }
        });
    }

    /**
     * Asks the anti-addiction kit whether this amount may be paid; the result object or the error
     * message is posted to Lua under "check_pay".
     */
    public void checkPay(long amount) {
        android.util.Log.i("[pay] java", "" + amount);
        AntiAddictionUIKit.checkPayLimit(this, amount, new com.tapsdk.antiaddictionui.Callback<CheckPayResult>() {
            @Override
            public void onSuccess(CheckPayResult result) {
                Log.i("[pay] java", result.toString());
                postToLua("check_pay", result);
            }

            @Override
            public void onError(Throwable e) {
                Log.i("[pay] java", e.toString());
                postToLua("check_pay", e.getMessage());
            }
        });
    }

    /**
     * Serialized to JSON for the "show_reward_video_ad" Lua event. The short overload keeps the
     * defaults: amount 1, empty name, code -1.
     */
    class LuaAdEvent {
        boolean result;
        int rewardAmount = 1;
        String rewardName = "";
        int code = -1;
        String msg = "";
    }

    /**
     * Stays null unless initSDK ran with ads enabled; showRewardVideoAd checks enableAd before
     * using it.
     */
    TapAdNative adNative;

    public void postRewardVideoResult(boolean result, String msg) {
      LuaAdEvent event = new LuaAdEvent();
      event.result = result;
      event.msg = msg;
      Log.e(TAG, "[ad] before post to lua");
      postToLua("show_reward_video_ad", event);
      Log.e(TAG, "[ad] after post to lua");
    }

    public void postRewardVideoResult(boolean result, int rewardAmount, String rewardName, int code, String msg) {
      LuaAdEvent event = new LuaAdEvent();
      event.result = result;
      event.rewardAmount = rewardAmount;
      event.rewardName = rewardName;
      event.code = code;
      event.msg = msg;
      Log.e(TAG, "[ad] before post to lua 2");
      postToLua("show_reward_video_ad", event);
      Log.e(TAG, "[ad] after post to lua 2");
    }

    /**
     * Runs on the UI thread: it builds a request for adPosId, loads the ad, attaches the
     * interaction listener once the video is cached, then shows it. Each outcome becomes a
     * "show_reward_video_ad" event, and a completed ad can deliver a reward event followed by a
     * close event with result false.
     */
    public void showRewardVideoAd(String userId, String rewordName, int rewordAmount, String extra) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!enableAd()) {
            postRewardVideoResult(false, "api not open");
            return;
          }
          AdRequest adRequest = new AdRequest.Builder()
            .withSpaceId(adPosId)
            .withUserId(userId)
            .withRewordName(rewordName)
            .withRewordAmount(rewordAmount)
            .withExtra1(extra)
            .build();

          // Load errors are reported as "fetch failed"; the SDK code and message are not passed
          // on.
          adNative.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                postRewardVideoResult(false, "fetch failed");
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        android.util.Log.e(TAG, "[ad] show");
                    }

                    @Override
                    public void onVideoComplete() {
                      android.util.Log.e(TAG, "[ad] complete");
                    }

                    @Override
                    public void onVideoError() {
                      postRewardVideoResult(false, "video error");
                    }

                    @Override
                    public void onAdClose() {
                      android.util.Log.e(TAG, "[ad] close");
                      postRewardVideoResult(false, "close");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int serverCode, String msg) {
                      // The reward result, amount, name, server code and message are forwarded as
                      // they are, using the long overload.
                      postRewardVideoResult(rewardVerify, rewardAmount, rewardName, serverCode, msg);
                    }

                    @Override
                    public void onSkippedVideo() {
                      postRewardVideoResult(false, "skip video");
                    }
                });
                ad.showRewardVideoAd(TaptapLauncher.this);
            }
          });
        }
      });

    }

    /**
     * Returns the union id as the anti-addiction id, or an empty string when no profile is logged
     * in.
     */
    public String getAntiAddictId() {
        if (TapLoginHelper.getCurrentProfile() != null) {
            return TapLoginHelper.getCurrentProfile().getUnionid();
        }
        return "";
    }

    public String getTapClientId() {
        return tapClientId;
    }

    public String getXdClientId() {
        return xdClientId;
    }

    public void setTabDBEnable(boolean enable) {
        tabDBEnable = enable;
    }

    public void setAdMediaId(String mediaId) {
        adMediaId = mediaId;
    }

    public void setAdMediaName(String mediaName) {
        adMediaName = mediaName;
    }

    public void setAdPosId(int posId) {
        adPosId = posId;
    }

    public void setAdKey(String key) {
        adKey = key;
    }

    public String getUserID() {
        return "";
    }

    public String getUserName() {
        return "";
    }

    /**
     * Serializes any object with a fresh Gson instance; postToLua-style events depend on this JSON
     * form.
     */
    public String jsonEncdoe(Object input) {
        return new Gson().toJson(input);
    }

    /**
     * Returns null instead of throwing on any parse failure and logs the message, so every caller
     * must null-check the result.
     */
    public <T> T jsonDecode(String json, Class<T> c) {
        try {
            return new Gson().fromJson(json, c);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * The TypeToken variant keeps generic element types such as ArrayList<String>, which a plain
     * Class argument would lose.
     */
    private <T> T jsonDecode(String json, TypeToken<T> typetoken) {
        try {
            return new Gson().fromJson(json, typetoken.getType());
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * idsjson must be a JSON array of product ids. When payment is disabled, the JSON is
     * unreadable, or the query fails, Lua gets "{}"; on success it gets the list of SkuDetails.
     */
    public void queryTappaymentProducts(String idsjson) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (!BuildConfig.USE_TAPPAYMENT) {
                    onJsonEvent("query_tappayment_products", "{}");
                    return;
                }
                ArrayList<String> productids= jsonDecode(idsjson, new TypeToken<ArrayList<String>>(){});
                Log.i(TAG, "run: products count" + (productids == null ? 0 : productids.size()));
                if (productids != null) {
                    for(String pid: productids) {
                        Log.i(TAG, "run: product:" + pid);
                    }
                }
                if (productids == null) {
                    onJsonEvent("query_tappayment_products", "{}");
                } else {
                    TapPayment.queryProducts(productids, new ListCallback<SkuDetails>() {
                        @Override
                        public void onSuccess(List<SkuDetails> skuDetails) {
                            postToLua("query_tappayment_products", skuDetails);
                        }

                        @Override
                        public void onError(TapPaymentException e) {
                            Log.e(TAG, "onError: " + e.message);
                            onJsonEvent("query_tappayment_products", "{}");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createShortcut(String craftId) {
        Log.i(TAG, "createShortcut: " + craftId);
        Intent intent = new Intent();
        intent.setAction("com.taptap.tapplay.action");
        intent.putExtra("action", "create_shortcut");
        intent.putExtra("craft_id", craftId);
        startActivity(intent);
    }

    /**
     * Must be called before initSDK, which reads the region for login, bootstrap and payment
     * config.
     */
    public void setRegion(int region) {
        taptapRegion = region;
    }

    /**
     * The JSON must map WeChat's lowercase field names (appid, partnerid, package, prepayid,
     * noncestr, timestamp, sign) to strings. Any failure is reported as a "wx_pay" event with
     * result false; a request that is sent posts nothing here.
     */
    public void wxpay(String json) {
        try {
            Log.i(TAG, "wxpay: " + json);
            Map<String, String> map = jsonDecode(json, new TypeToken<Map<String, String>>(){ });
            PayReq request = new PayReq();
            request.appId = map.get("appid");
            request.partnerId = map.get("partnerid");
            request.packageValue = map.get("package");
            request.prepayId = map.get("prepayid");
            request.nonceStr = map.get("noncestr");
            request.timeStamp = map.get("timestamp");
            request.sign = map.get("sign");
            // A refused request is turned into an exception so the single catch block reports it
            // like every other failure.
            if (!wxpayApi.sendReq(request)) {
                throw new IllegalStateException("WeChat did not take the pay request");
            }
        } catch (Exception ex) {
            LuaNormalEvent callback = new LuaNormalEvent();
            callback.result = false;
            callback.msg = ex.getMessage();
            onJsonEvent("wx_pay", callback.toJson());
        }
    }

    @Override
    public boolean isWXPaySupported() {
        // Depends on initWxpay having run during initSDK.
        return wxpayApi.isWXAppInstalled();
    }

    @Override
    public native String themisGetExtraMessage();

    @Override
    public void themisAddCustomField(String name, String value) {
        // Adds a name/value field to the reports Themis produces.
        Themis.addCustomField(name, value);
    }
}
