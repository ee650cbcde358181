package com.xd.intl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonParser;
import com.taptap.reactor.observers.TestSubscriber;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.okhttp3.ConnectionPool;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.localize.LocalizeManager;
import com.tds.tapdb.sdk.TapDB;
import com.xd.intl.common.base.Lang;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.service.TDSGlobalCoreService;
import com.xd.intl.common.tracker.aliyun.AgreementLogger;
import com.xd.intl.common.tracker.aliyun.CloudLogHelper;
import com.xd.intl.common.tracker.XDGTrackerManager;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.GoogleAdsIdUtils;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.stub.backend.XDBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class XDGSDKTest {
    /**
     * Built inside each test because the config file differs between tests; tearDown closes it.
     */
    private SdkTestHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Joins the callback's two values with a colon, so a success with an empty message reads
     * "true:".
     */
    private String init() {
        AtomicReference<String> result = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> result.set(success + ":" + message));
        SdkTestHost.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void cnInitStartsWithoutTheServerAndOnlyOnce() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        assertEquals("true:", init());
        assertTrue(XDGSDK.isInitialized());
        assertTrue(XDConfigManager.getInstance().isRegionTypeCN());
        assertTrue(TapDB.getRecords().contains("init sce-box-tap-cn cn 1.0"));
        // The modules whose loader flag is on were registered and started through ISC.
        IscServiceManager.service("XDAccount").method("login");
        IscServiceManager.service("XDThirdLogin").method("getGoogleImpl");
        // A second init answers false with this message instead of running again.
        assertEquals("false:sdk has been initialized. ", init());
    }

    @Test
    public void globalInitAppliesTheServerConfigAndLooksUpTheRegion() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        host.backend.location = JsonParser.parseString("{\"countryCode\":\"SG\",\"city\":\"Singapore\"}").getAsJsonObject();
        assertEquals("true:", init());
        assertEquals("app-global", XDConfigManager.getInstance().getXdConfig().appId);
        assertEquals("SG", XDConfigManager.getInstance().getCountryOrRegion());
        // The region info is filled in the background, so the test waits until it comes from the
        // IP lookup, not the locale.
        SdkTestHost.await(() -> CurrentSessionDataManager.getInstance().getCurSessionRegionInfo() != null
                && "ip".equals(CurrentSessionDataManager.getInstance().getCurSessionRegionInfo().locationInfoType));
        assertEquals("SG", CurrentSessionDataManager.getInstance().getCurSessionRegionInfo().countryCode);
    }

    @Test
    public void languageChangesTheSdkAndTapSdkLanguage() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        XDGSDK.setLanguage(Lang.ZH_TW);
        // Each setLanguage changes both the SDK's resource language and TapSDK's selected language
        // index.
        assertEquals("zh_TW", Res.INSTANCE.getLang());
        assertEquals(3, LocalizeManager.getGameSelectedLanguage());
        XDGSDK.setLanguage(Lang.JP);
        assertEquals("ja_JP", Res.INSTANCE.getLang());
        assertEquals(4, LocalizeManager.getGameSelectedLanguage());
    }

    @Test
    public void regionInfoComesFromTheIpLookupWhenOnline() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        host.backend.location = JsonParser.parseString("{\"countryCode\":\"JP\",\"timeZone\":\"Asia/Tokyo\"}").getAsJsonObject();
        init();
        AtomicReference<XDGRegionInfo> info = new AtomicReference<>();
        // Online, getRegionInfo answers after the IP lookup, so its result is awaited.
        XDGSDK.getRegionInfo((result, error) -> info.set(result));
        SdkTestHost.await(() -> info.get() != null);
        assertEquals("JP", info.get().countryCode);
        assertEquals("ip", info.get().locationInfoType);
    }

    @Test
    public void regionInfoComesFromTheLocaleWhenOffline() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getRegionInfo answers synchronously from the locale, with type
        // local and no wait needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AtomicReference<XDGRegionInfo> info = new AtomicReference<>();
        XDGSDK.getRegionInfo((result, error) -> info.set(result));
        assertEquals("US", info.get().countryCode);
        assertEquals("local", info.get().locationInfoType);
    }

    @Test
    public void storeReviewOpensThePlayStore() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        init();
        XDGSDK.storeReview();
        // storeReview starts a VIEW intent on a market URL for the game's package, aimed at the
        // Play Store app.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=xd.sce.box", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void pushSettingIsPerSignedInUser() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        init();
        XDGSDK.setCurrentUserPushServiceEnable(true);
        // With no signed-in user, setting push on is not kept and it still reads false.
        assertFalse(XDGSDK.isCurrentUserPushServiceEnable());
        GlobalUserStore.INSTANCE.saveXDUser(GsonUtils.json2Obj("{\"id\":\"1001\"}", XDGUser.class));
        // Once a user is saved, the setting follows each set call: false, then true.
        XDGSDK.setCurrentUserPushServiceEnable(false);
        assertFalse(XDGSDK.isCurrentUserPushServiceEnable());
        XDGSDK.setCurrentUserPushServiceEnable(true);
        assertTrue(XDGSDK.isCurrentUserPushServiceEnable());
    }

    @Test
    public void trackingReachesTapDB() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        init();
        XDGSDK.trackUser("1001");
        XDGSDK.trackRole("server-1", "role-7", "Hero", 12);
        XDGSDK.trackEvent("level_up");
        // The amount "4.99" is recorded as 499, so TapDB is handed the price times 100.
        XDGTrackerManager.getInstance().trackPaymentSuccess("gem", "4.99", "order-1", "USD");
        assertTrue(TapDB.getRecords().containsAll(java.util.Arrays.asList("setUser 1001", "setServer server-1",
                "setLevel 12", "trackEvent level_up null", "onCharge order-1 gem 499 USD")));
    }

    @Test
    public void aReleaseBuildLogsNoRequestsOfTheMainClient() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        init();
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger okHttp = Logger.getLogger(OkHttpClient.class.getName());
        // add always returns true, so the filter returns false for every record: each message is
        // kept here and none is printed.
        okHttp.setFilter(record -> !logged.add(record.getMessage()));
        try {
            // Makes one blocking request through the SDK's main client while the filter is in
            // place.
            Skynet.getService("tds", TDSGlobalCoreService.class).fetchTDSCoreConfig().toBlocking().first();
        } finally {
            okHttp.setFilter(null);
        }
        // Nothing logged means the main client logs no requests in this build.
        assertEquals(List.of(), logged);
    }

    @Test
    public void cloudLogUploadsGiveTheirConnectionBack() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        // Log uploads get a 403, so the test checks that even a failed upload returns its
        // connection.
        host.backend.route("POST /logstores/*", request -> XDBackend.Reply.raw(403, "{\"errorCode\":\"Unauthorized\"}"));
        init();
        Field instance = CloudLogHelper.class.getDeclaredField("INSTANCE");
        Field client = CloudLogHelper.class.getDeclaredField("logClient");
        instance.setAccessible(true);
        client.setAccessible(true);
        // Reaches the log client's connection pool by reflection and empties it, so the idle count
        // starts at zero.
        ConnectionPool pool = ((OkHttpClient) client.get(instance.get(null))).connectionPool();
        pool.evictAll();
        AgreementLogger.getInstance().loginAskPrivacy(1);
        // An idle connection showing up after the upload shows the response was closed and its
        // connection given back to the pool.
        SdkTestHost.await(() -> pool.idleConnectionCount() > 0);
    }

    @Test
    public void theAdsIdLookupCompletes() throws Exception {
        host = new SdkTestHost("XDConfig_CN.json");
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        GoogleAdsIdUtils.fetchGoogleAdsIdAsync(host.activity).subscribe(subscriber);
        // The lookup emits exactly one value, the empty string, and then completes.
        subscriber.assertValue("");
        subscriber.assertCompleted();
    }
}
