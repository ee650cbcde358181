/*
 * Drives the SDK's web pay dialogs under Robolectric against a local backend and checks the result
 * codes that reach the callback. Each test first calls start with a config file, and tearDown
 * closes the host. Tests open a dialog through payWithWeb or inlineWebPay and find it with shown.
 * They then act as the page: next fetches the page the web view loaded and resolves its first
 * link, which goes to the dialog's WebViewClient. Callback results queue in results, and result
 * takes them oldest first, so each assertion matches one pay call.
 */
package com.xd.intl.payment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.R;
import com.xd.intl.payment.XDGPayment;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.payjs.XDPayJSInterface;
import com.xd.intl.payment.wallet.XDGPaymentResult;
import com.xd.intl.stub.backend.PaymentBackend;
import com.xd.intl.stub.backend.WebPayBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web pay jobs: XDGPayment.payWithWeb opens the web pay dialog (Global or CN), and the inline
 * web pay opens an order's pay page. The test plays the page: it fetches what the backend stand-in
 * serves and hands the link the page leads to to the dialog's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
    private SdkTestHost host;
    private PaymentBackend payments;
    private WebPayBackend webPay;
    /**
     * Filled by the callback and drained by result. The concurrent list keeps an add and the
     * polling remove from clashing if they run on different threads.
     */
    private final List<XDGPaymentResult> results = new CopyOnWriteArrayList<>();
    /**
     * One callback is shared by every pay call in a test. It records only the result and drops the
     * data argument.
     */
    private final XDGPaymentCallback<Object> callback = new XDGPaymentCallback<Object>() {
        @Override
        public void onPaymentCallback(XDGPaymentResult result, Object data) {
            results.add(result);
        }
    };

    private void start(String configFile) throws Exception {
        host = new SdkTestHost(configFile);
        payments = new PaymentBackend(host.backend);
        webPay = new WebPayBackend(host.backend, payments);
        // Points every game's webPayUrl at the backend's own pay page, so the dialogs load a page
        // the test can fetch. This is set before XDGSDK.init is called.
        for (JsonObject game : host.backend.games.values()) {
            game.addProperty("webPayUrl", host.backend.url() + WebPayBackend.PAGE);
        }
        // done stays null until init's callback fires, so the await ends whether init succeeds or
        // fails. Success itself is not asserted here.
        AtomicReference<Boolean> done = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> done.set(success));
        SdkTestHost.await(() -> done.get() != null);
        // Stores user 1001 as the logged-in player. The inline order test passes the same id as
        // its user.
        GlobalUserStore.INSTANCE.saveXDUser(GsonUtils.json2Obj("{\"id\":\"1001\"}", XDGUser.class));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Runs pending main-looper work first, so a dialog shown by a posted fragment transaction is
     * in the FragmentManager by the lookup. Returns null when no fragment carries the tag.
     */
    private DialogFragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The game asks to pay an order on the web; a second call waits out the double-click guard. */
    private TDSWebView payWithWeb(String orderId) {
        // Polls until 600 ms of wall time have passed; even the first call of a test waits.
        long end = System.currentTimeMillis() + 600;
        SdkTestHost.await(() -> System.currentTimeMillis() > end);
        XDGPayment.payWithWeb(orderId, "gems", "Gems", 1.99, "role-1", "server-1", "ext", callback);
        // Returns the dialog's web view. If no dialog was shown, this fails with a
        // NullPointerException.
        return shown("WebPayDialogFragment").getView().findViewById(R.id.containerWebView);
    }

    private static WebViewClient client(TDSWebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Where the page that the web view loaded leads. */
    private static String next(TDSWebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A page without any href fails the test here.
            assertTrue(link.find());
            return URI.create(url).resolve(link.group(1)).toString();
        }
    }

    private XDGPaymentResult result() {
        // Blocks until the callback has delivered at least one result, then removes and returns
        // the oldest.
        SdkTestHost.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void webPayAnswersSuccessOnThePaidPageAndCancelOnClose() throws Exception {
        start("XDConfig.json");
        // Marks order-1 as paid in the backend before the dialog opens.
        webPay.paid.add("order-1");
        TDSWebView webView = payWithWeb("order-1");
        String url = shadowOf(webView).getLastLoadedUrl();
        // The pay page URL carries the payment logger's current event session id.
        assertTrue(url, url.contains("eventSessionId=" + PaymentLogger.getInstance().getEvent_session_id()));
        // For the paid link the client returns false, letting the web view load it, and the
        // callback gets success, code 0.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, next(webView)));
        assertEquals(0, result().code);

        // A second dialog for order-2. Its close button answers cancel, code 1.
        View dialog = payWithWeb("order-2").getRootView();
        dialog.findViewById(R.id.iv_close).performClick();
        assertEquals(1, result().code);
    }

    @Test
    public void cnWebPayAnswersSuccessOnThePaidPageAndCancelOnTheUnpaidPage() throws Exception {
        start("XDConfig_CN.json");
        webPay.paid.add("order-1");
        TDSWebView webView = payWithWeb("order-1");
        // With the CN config, the fragment under the same tag is the CN dialog class.
        assertTrue(shown("WebPayDialogFragment") instanceof CNWebPayDialogFragment);
        client(webView).shouldOverrideUrlLoading(webView, next(webView));
        assertEquals(0, result().code);

        webView = payWithWeb("order-2");
        // order-2 is not marked paid, so its page leads elsewhere. The answer is cancel, code 1,
        // and the dialog is then gone.
        client(webView).shouldOverrideUrlLoading(webView, next(webView));
        assertEquals(1, result().code);
        assertNull(shown("WebPayDialogFragment"));
    }

    @Test
    public void webPayOpensOnlyTheAppsOnTheSchemeList() throws Exception {
        start("XDConfig.json");
        TDSWebView webView = payWithWeb("order-1");
        String allowed = "intent://pay?id=1#Intent;scheme=alipays;package=com.example.wallet;end";
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] opened = new Intent[1];
        // Links are swallowed until the scheme list has arrived.
        SdkTestHost.await(() -> client(webView).shouldOverrideUrlLoading(webView, allowed)
                && (opened[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        // The started intent keeps the package named in the link, com.example.wallet.
        assertEquals("com.example.wallet", opened[0].getPackage());

        // A link with scheme alipay is still consumed (true), but no activity is started for it.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=alipay;end"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void cnWebPayAnswersAPageThatEndsWhileTheGameIsInTheBackground() throws Exception {
        start("XDConfig_CN.json");
        webPay.paid.add("order-1");
        TDSWebView webView = payWithWeb("order-1");
        // The player has gone to the wallet app, so the game's state is saved.
        new Instrumentation().callActivityOnSaveInstanceState(host.activity, new Bundle());
        // The page's link is handed over after the state was saved, and success, code 0, must
        // still reach the callback.
        client(webView).shouldOverrideUrlLoading(webView, next(webView));
        assertEquals(0, result().code);
    }

    @Test
    public void anIntentLinkOpensTheAppOfItsSchemeNotTheComponentItNames() throws Exception {
        start("XDConfig.json");
        TDSWebView webView = payWithWeb("order-1");
        // The link names an explicit component, com.example.wallet/.PayActivity, alongside scheme
        // alipays.
        String link = "intent://pay#Intent;scheme=alipays;component=com.example.wallet/.PayActivity;end";
        Intent[] opened = new Intent[1];
        SdkTestHost.await(() -> client(webView).shouldOverrideUrlLoading(webView, link)
                && (opened[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        // The opened intent carries no component and has the browsable category, so the link's
        // scheme decides which app opens.
        assertNull(opened[0].getComponent());
        assertTrue(opened[0].hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void payPageLogsTheOrderThroughTheJsInterface() throws Exception {
        start("XDConfig.json");
        // Fetches the page's JavaScript bridge by its registered name and calls it directly, as
        // the page script would.
        XDPayJSInterface page = (XDPayJSInterface) shadowOf(payWithWeb("order-1"))
                .getJavascriptInterface(BaseWebPayDelegate.BRIDGE_NAME);
        page.logCreateOrder("order-1", "gems", "1.99");
        page.logOrderCreateFailed("order-1", "gems", "1.99", "card declined");
        // Waits for the failure log with reason card declined to appear among the cloud logs, then
        // checks the order request log. That log's pay_type holds the first argument passed,
        // order-1.
        SdkTestHost.await(() -> host.backend.cloudLogs.stream().anyMatch(log -> log.get("name").getAsString()
                .equals("sdkcharge_order_create_fail") && log.get("reason").getAsString().equals("card declined")));
        assertTrue(host.backend.cloudLogs.stream().anyMatch(log -> log.get("name").getAsString()
                .equals("sdkcharge_order_request") && log.get("pay_type").getAsString().equals("order-1")));
    }

    /** Shows the inline web pay of the order, and the player closes it or the page leads away. */
    private void inlineWebPay(CheckPayResult order, boolean close) throws IOException {
        // Opens the inline dialog directly with the order's pay URL and trade number, under the
        // tag that shown looks up.
        ThirdWebPayDialogFragment.newInstance(order.payUrl, order.tradeNo, callback)
                .show(host.activity.getFragmentManager(), "ThirdWebPay");
        View page = shown("ThirdWebPay").getView();
        TDSWebView webView = page.findViewById(R.id.containerWebView);
        // The web view loads the order's payUrl unchanged.
        assertEquals(order.payUrl, shadowOf(webView).getLastLoadedUrl());
        if (close) {
            page.findViewById(R.id.webCloseImageView).performClick();
        } else {
            client(webView).shouldOverrideUrlLoading(webView, next(webView));
        }
        // In both branches a result-confirm dialog follows. The test presses its right button
        // before reading the callback's result.
        shown("DialogPaymentResultConfirm").getView().findViewById(R.id.tv_alert_right).performClick();
    }

    @Test
    public void inlineWebPayCreatesTheOrderAndConfirmsItsStatusOnClose() throws Exception {
        start("XDConfig.json");
        // Registers product gems at 1.99 USD for region SG, matching the product id, currency and
        // region of the order created below.
        payments.addProduct("gems", "Gems", "1.99", "USD", "SG");
        // toBlocking().first() waits for the order request to finish and yields its first emitted
        // result.
        CheckPayResult order = TDSGlobalPaymentComponent.getInstance().createInlinePayOrder("role-1", "server-1", 2,
                "USD", 0, "game-order-1", 0, "gems", "ext", "1001", "web", "SG").toBlocking().first();
        // The backend keeps the order under its trade number, with the game's order id as
        // outTradeNo.
        assertEquals("game-order-1", payments.orders.get(order.tradeNo).outTradeNo);

        inlineWebPay(order, true);
        // Closing before the order is paid answers code 2.
        assertEquals(2, result().code);

        // Once the trade number is marked paid, the page leads on, and the answer is success, code
        // 0.
        webPay.paid.add(order.tradeNo);
        inlineWebPay(order, false);
        assertEquals(0, result().code);
    }

    @Test
    public void inlineWebPayAsksNothingWhenTheScreenIsTurned() throws Exception {
        start("XDConfig.json");
        // A separate activity, so recreate can tear it down without touching the host's activity.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ThirdWebPayDialogFragment.newInstance(host.backend.url() + WebPayBackend.PAGE, "T-1", callback)
                .show(game.get().getFragmentManager(), "ThirdWebPay");
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the phone tears the pay page down and puts it back; the player has closed nothing.
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreation no confirm dialog has been shown, so the player is asked nothing.
        assertNull(game.get().getFragmentManager().findFragmentByTag("DialogPaymentResultConfirm"));
    }
}
