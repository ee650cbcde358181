/*
 * Drives TaptapLauncher under Robolectric the way the engine does. Each test starts the activity
 * with or without a deep link, calls the launcher's engine-facing methods, and reads back what
 * reached SCEEngine through last or calls. The shadows on @Config apply to the packages
 * instrumented beside them. SCEEngine, TapLoginHelper, AntiAddictionUIKit and the static version
 * lock keep state between tests, so setUp resets them, and tearDown destroys the one activity
 * controller. Work queued on the main looper runs only when idle() drains it, so most calls are
 * followed by idle() before any assertion.
 */
package com.sdk.taptap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Profile;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.entities.TapConfig;
import com.tds.themis.Themis;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowToast;

import sce.engine.SCEEngine;
import sce.engine.ShadowCELauncher;
import sce.engine.ShadowSCEGameLauncher;
import sce.engine.ShadowSDKAdaptor;
import sce.engine.ShadowTaptapLauncher;
import xd.sce.game.SCEGameLauncher;
import xd.sce.game.WebViewFragment;

/** Plays the engine: it starts the launcher and calls the methods the engine calls. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.github.welnerix.launcher", "xd.sce.game", "com.sdk.taptap"},
        shadows = {ShadowCELauncher.class, ShadowSDKAdaptor.class, ShadowSCEGameLauncher.class, ShadowTaptapLauncher.class})
public class TaptapLauncherTest {
    // Set by start and destroyed in tearDown. A test that calls start twice must destroy the first
    // controller itself.
    private ActivityController<TaptapLauncher> controller;
    private TaptapLauncher launcher;

    @Before
    public void setUp() {
        // Each test is a fresh process: no other game activity holds the version lock.
        SCEGameLauncher.willModifyVersion.set(false);
        // Clears the engine's recorded calls, so last and calls see only what this test sends.
        SCEEngine.reset();
        TapLoginHelper.logout();
        AntiAddictionUIKit.exit();
    }

    @After
    public void tearDown() {
        // Every test calls start or startAndInit, so controller is set by the time this runs.
        // Without that, this line throws NullPointerException.
        controller.destroy();
    }

    private TaptapLauncher start(String deepLink) {
        // A null deep link gives a plain ACTION_MAIN intent. Any other string becomes an
        // ACTION_VIEW intent on that URI.
        Intent intent = deepLink == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // setup takes the activity through create, start and resume, so the launcher has already
        // read its intent when the test checks the command line.
        controller = Robolectric.buildActivity(TaptapLauncher.class, intent).setup();
        return launcher = controller.get();
    }

    private TaptapLauncher startAndInit() {
        // idle drains the main looper, so whatever initSDK queued there has run before a test logs
        // in.
        start(null).initSDK("client-1");
        idle();
        return launcher;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lua(String event) {
        // Returns the second element of the last call recorded for that event, which these tests
        // treat as the payload sent to Lua. It throws NullPointerException if no such call was
        // recorded, because last returns null then.
        return SCEEngine.last(event)[1];
    }

    // Opens the login screen and answers it with a token and profile derived from unionId. For
    // example, "u1" gives token-u1, mac-u1 and profile u1/Ann.
    private static void signIn(TaptapLauncher launcher, String unionId) {
        launcher.loginSDK();
        idle();
        TapLoginHelper.answerLogin(new AccessToken("token-" + unionId, "mac-" + unionId), new Profile(unionId, "Ann"));
    }

    @Test
    public void startsFromADeepLinkBehindTheSplash() {
        // The deep link's id and mode query parameters appear in the command line as game=g1 and
        // mode=duel.
        start("sce-box://launch?id=g1&mode=duel");
        assertTrue(launcher.getCommandLine().contains("game=g1"));
        assertTrue(launcher.getCommandLine().contains("mode=duel"));
        // The splash hands over to the app's theme.
        TypedValue accent = new TypedValue();
        launcher.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        assertEquals(0xFFFFB300, accent.data);
        // The callback reads SCEEngine.extraMessage when it is asked, so a value set after launch
        // is still reported.
        SCEEngine.extraMessage = "lua: stack";
        assertEquals("lua: stack", Themis.callback.getExtraMessage());
    }

    /** Turns the launcher's process exit into an exception the test catches. */
    @DoNotInstrument
    static class NoExit extends SecurityManager {
        /**
         * Allows every other permission check, so installing this manager changes nothing except
         * process exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Throws instead of exiting. The exception travels out through newIntent to the
            // assertThrows in the test.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void aNewIntentReplacesTheIntentUnlessStartedFromAUrl() {
        // When the launcher was started without a URL, a new intent simply replaces getIntent.
        start(null);
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("sce-box://launch?id=g2"));
        controller.newIntent(next);
        assertSame(next, launcher.getIntent());
        // Destroyed by hand because start below reassigns controller, and tearDown then destroys
        // only the second activity.
        controller.destroy();

        start("sce-box://launch?id=g1");
        SecurityManager previous = System.getSecurityManager();
        // When the launcher was started from a URL, newIntent exits the process, and NoExit turns
        // that exit into a SecurityException. The previous manager is restored in finally so the
        // rest of the test run is unaffected.
        System.setSecurityManager(new NoExit());
        try {
            assertThrows(SecurityException.class, () -> controller.newIntent(next));
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the launcher started the same intent again with
        // FLAG_ACTIVITY_CLEAR_TASK, and the application's shadow recorded it.
        Intent relaunch = shadowOf(launcher.getApplication()).getNextStartedActivity();
        assertSame(next, relaunch);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void initStartsTheLoginSdkAloneOrTheWholeBootstrap() {
        // With region 1 and nothing else set, initSDK is expected to configure only the login
        // helper, with client id client-a and the IO region, and to report 0 through
        // nativeInitResult.
        start(null).setRegion(1);
        launcher.initSDK("client-a");
        idle();
        assertEquals("0", SCEEngine.last("nativeInitResult")[1]);
        assertEquals("client-a", TapLoginHelper.getClientId());
        assertEquals(RegionType.IO, TapLoginHelper.getConfig().regionType);

        // Region 0 plus a server URL, a client token and TapDB enabled: the bootstrap config is
        // expected to carry all of them along with payment language zh_CN, and the login helper is
        // set to the CN region.
        launcher.setRegion(0);
        launcher.setTaptapServerUrl("https://tds.example");
        launcher.setTaptapClientToken("client-token");
        launcher.setTabDBEnable(true);
        launcher.initSDK("client-b-0123456789ab");
        idle();
        TapConfig config = TapBootstrap.getConfig();
        assertEquals("client-b-0123456789ab", config.clientId);
        assertEquals("client-token", config.clientToken);
        assertEquals("https://tds.example", config.serverUrl);
        assertTrue(config.tapDBConfig.enable);
        assertEquals("zh_CN", config.tapPaymentConfig.language);
        assertEquals("client-b-0123456789ab", TapLoginHelper.getClientId());
        assertEquals(RegionType.CN, TapLoginHelper.getConfig().regionType);
    }

    @Test
    public void loginThroughTheLoginScreenThenWithTheStoredToken() {
        // The first login has no stored token, so it opens the login screen for basic_info and
        // reports nothing until answered. The answer is reported as code 0 with "unionId$name",
        // and the unionId becomes the anti-addiction id.
        startAndInit().loginSDK();
        idle();
        assertArrayEquals(new String[] {"basic_info"}, TapLoginHelper.getOpenLoginScopes());
        assertNull(SCEEngine.last("nativeLoginResult"));
        TapLoginHelper.answerLogin(new AccessToken("token-1", "mac-1"), new Profile("u1", "Ann"));
        assertArrayEquals(new String[] {"nativeLoginResult", "0", "u1$Ann", ""}, SCEEngine.last("nativeLoginResult"));
        assertEquals("u1", launcher.getAntiAddictId());

        // The engine log is reset so the next check sees only the second login. With the token now
        // stored, loginSDK opens no screen and reports the same player directly.
        SCEEngine.reset();
        launcher.loginSDK();
        idle();
        assertNull(TapLoginHelper.getOpenLoginScopes());
        assertArrayEquals(new String[] {"nativeLoginResult", "0", "u1$Ann", ""}, SCEEngine.last("nativeLoginResult"));
    }

    @Test
    public void aCancelledOrFailedLoginReportsCodeOne() {
        // Cancel and failure both report code 1 with the reason as the message and null as the
        // last field, where a successful login gave an empty string.
        startAndInit().loginSDK();
        idle();
        TapLoginHelper.cancelLogin();
        assertArrayEquals(new String[] {"nativeLoginResult", "1", "login canceled", null}, SCEEngine.last("nativeLoginResult"));
        launcher.loginSDK();
        idle();
        TapLoginHelper.failLogin("network down");
        assertArrayEquals(new String[] {"nativeLoginResult", "1", "network down", null}, SCEEngine.last("nativeLoginResult"));
    }

    @Test
    public void logoutForgetsThePlayer() {
        // Logging out reports nativeLogoutResult 0 and leaves TapLoginHelper with no current
        // token.
        signIn(startAndInit(), "u1");
        launcher.logoutSDK();
        idle();
        assertArrayEquals(new String[] {"nativeLogoutResult", "0"}, SCEEngine.last("nativeLogoutResult"));
        assertNull(TapLoginHelper.getCurrentAccessToken());
    }

    @Test
    public void antiAddictionGatesLoginAndLimitsAMinorsPayments() {
        // Anti-addiction is switched on before initSDK, so each sign-in below goes through the age
        // check.
        start(null).setEnableAntiAddict(true);
        launcher.initSDK("client-1");
        idle();
        // A player who never answered the real-name check is not let in.
        signIn(launcher, "unverified");
        // A player with no age on record gets no nativeLoginResult at all. Logging out clears the
        // way for the next sign-in.
        assertNull(SCEEngine.last("nativeLoginResult"));
        launcher.logoutSDK();
        idle();

        // At age 12, check_pay refuses 6000 but allows 3000. After that single 3000 payment,
        // submit_pay reports the amount and a month total that are both 3000.
        AntiAddictionUIKit.setPlayerAge("teen", 12);
        signIn(launcher, "teen");
        assertEquals("0", SCEEngine.last("nativeLoginResult")[1]);
        launcher.checkPay(6000);
        assertTrue(lua("check_pay").startsWith("{\"status\":false"));
        launcher.checkPay(3000);
        assertEquals("{\"status\":true}", lua("check_pay"));
        launcher.submitPay(3000);
        assertEquals("{\"amount\":3000,\"monthAmount\":3000}", lua("submit_pay"));
    }

    @Test
    public void tapPaymentQueriesProductsAndPurchasesStayUnpaid() {
        // Product ids in a JSON array come back as one object per id. A string that isn't a JSON
        // array gets {}.
        start(null).queryTappaymentProducts("[\"gem1\",\"gem2\"]");
        idle();
        assertEquals("[{\"productId\":\"gem1\"},{\"productId\":\"gem2\"}]", lua("query_tappayment_products"));
        launcher.queryTappaymentProducts("not a list");
        idle();
        assertEquals("{}", lua("query_tappayment_products"));

        // No payment completes here. A valid product answers result false with "unpaid:" and its
        // id, and an unparseable product string answers "invalid product" followed by that string.
        launcher.payWithWeb("order-1", "{\"productId\":\"gem1\"}", "CNY", 6.0, "role-1", "server-1", "Ann");
        idle();
        assertEquals("{\"result\":false,\"msg\":\"unpaid: gem1\"}", lua("pay"));
        launcher.payWithWeb("order-2", "not a product", "CNY", 6.0, "role-1", "server-1", "Ann");
        idle();
        assertEquals("{\"result\":false,\"msg\":\"invalid product not a product\"}", lua("pay"));
    }

    @Test
    public void alipayH5PaymentRunsInTheWebViewDialog() {
        // alipay opens a WebViewFragment tagged pay_fragment whose WebView loads the given URL.
        // Other shop links are then loaded by the client in the same view.
        start(null).alipay("https://shop.example/pay/1");
        idle();
        WebViewFragment dialog = (WebViewFragment) launcher.getFragmentManager().findFragmentByTag("pay_fragment");
        WebView page = (WebView) dialog.getView();
        assertEquals("https://shop.example/pay/1", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "https://shop.example/pay/2"));
        assertEquals("https://shop.example/pay/2", shadowOf(page).getLastLoadedUrl());

        // Navigating to the Alipay cashier URL ends the flow: pay reports result false with an
        // empty message, and the dialog is removed.
        client.shouldOverrideUrlLoading(page, "https://mclient.alipay.com/cashier/mobilepay.htm?order=1");
        idle();
        assertEquals("{\"result\":false,\"msg\":\"\"}", lua("pay"));
        assertNull(launcher.getFragmentManager().findFragmentByTag("pay_fragment"));
    }

    @Test
    public void weChatPayFailsWithoutWeChat() {
        // Without WeChat, isWXPaySupported is false and wxpay answers result false at once, with
        // no idle needed.
        assertFalse(startAndInit().isWXPaySupported());
        launcher.wxpay("{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s1\"}");
        assertTrue(lua("wx_pay").startsWith("{\"result\":false"));
    }

    @Test
    public void rewardVideoAdIsVerifiedOnceWatched() {
        // With no ad ids set, showing an ad answers code -1, "api not open", and reward amount 1.
        startAndInit().showRewardVideoAd("u1", "gold", 5, "x");
        idle();
        assertEquals("{\"result\":false,\"rewardAmount\":1,\"rewardName\":\"\",\"code\":-1,\"msg\":\"api not open\"}", lua("show_reward_video_ad"));

        // initSDK runs again after the ad settings are made. The engine log is then reset so that
        // only the second show's events are collected.
        launcher.setAdMediaId("1001");
        launcher.setAdMediaName("box");
        launcher.setAdPosId(7);
        launcher.setAdKey("key");
        launcher.initSDK("client-1");
        idle();
        SCEEngine.reset();
        launcher.showRewardVideoAd("u1", "gold", 5, "x");
        idle();
        // Watching to the end sends two show_reward_video_ad events in order: the verified reward,
        // with the requested name gold and amount 5, then a close event with result false.
        TapRewardVideoAd.showing().watchToEnd();
        List<String> events = new ArrayList<>();
        // The whole call list is filtered here, because last would return only the close event.
        for (String[] call : SCEEngine.calls) {
            if (call[0].equals("show_reward_video_ad")) events.add(call[1]);
        }
        assertEquals(List.of("{\"result\":true,\"rewardAmount\":5,\"rewardName\":\"gold\",\"code\":0,\"msg\":\"reward verified\"}",
                "{\"result\":false,\"rewardAmount\":1,\"rewardName\":\"\",\"code\":-1,\"msg\":\"close\"}"), events);
    }

    @Test
    public void createShortcutAsksTapPlay() {
        // createShortcut starts an activity with action com.taptap.tapplay.action, carrying the
        // extras action=create_shortcut and the craft id.
        start(null).createShortcut("craft-9");
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.taptap.tapplay.action", sent.getAction());
        assertEquals("create_shortcut", sent.getStringExtra("action"));
        assertEquals("craft-9", sent.getStringExtra("craft_id"));
    }

    @Test
    public void infoShowsAToastFromTheMainThreadOrAWorker() throws Exception {
        // Called on the main thread, the toast shows at once. Called from a worker, it shows only
        // after idle runs the main looper. join waits up to five seconds, and isAlive confirms
        // that info returned on the worker.
        start(null).info("from main");
        assertEquals("from main", ShadowToast.getTextOfLatestToast());
        Thread worker = new Thread(() -> launcher.info("from worker"));
        worker.start();
        worker.join(5000);
        assertFalse(worker.isAlive());
        idle();
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
    }
}
