package com.xd.intl.payment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.R;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.TDSPurchaseUpdateAction;
import com.xd.intl.payment.wallet.XDGPaymentResult;
import com.xd.intl.stub.backend.PaymentBackend;
import com.xd.intl.stub.backend.WebPayBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    private final List<XDGPaymentResult> results = new CopyOnWriteArrayList<>();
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
        for (JsonObject game : host.backend.games.values()) {
            game.addProperty("webPayUrl", host.backend.url() + WebPayBackend.PAGE);
        }
        AtomicReference<Boolean> done = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> done.set(success));
        SdkTestHost.await(() -> done.get() != null);
        TDSGlobalPaymentComponent.getInstance().init(PublishSubject.<TDSPurchaseUpdateAction>create());
        GlobalUserStore.INSTANCE.saveXDUser(GsonUtils.json2Obj("{\"id\":\"1001\"}", XDGUser.class));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private DialogFragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static WebViewClient client(TDSWebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Where the page that the web view loaded leads. */
    private static String next(TDSWebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            return URI.create(url).resolve(link.group(1)).toString();
        }
    }

    private XDGPaymentResult result() {
        SdkTestHost.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Shows the inline web pay of the order, and the player closes it or the page leads away. */
    private void inlineWebPay(CheckPayResult order, boolean close) throws IOException {
        ThirdWebPayDialogFragment.newInstance(order.payUrl, order.tradeNo, callback)
                .show(host.activity.getFragmentManager(), "ThirdWebPay");
        View page = shown("ThirdWebPay").getView();
        TDSWebView webView = page.findViewById(R.id.containerWebView);
        assertEquals(order.payUrl, shadowOf(webView).getLastLoadedUrl());
        if (close) {
            page.findViewById(R.id.webCloseImageView).performClick();
        } else {
            client(webView).shouldOverrideUrlLoading(webView, next(webView));
        }
        shown("DialogPaymentResultConfirm").getView().findViewById(R.id.tv_alert_right).performClick();
    }

    @Test
    public void inlineWebPayCreatesTheOrderAndConfirmsItsStatusOnClose() throws Exception {
        start("XDConfig.json");
        payments.addProduct("gems", "Gems", "1.99", "USD", "SG");
        CheckPayResult order = TDSGlobalPaymentComponent.getInstance().createInlinePayOrder("role-1", "server-1", 2,
                "USD", 0, "game-order-1", 0, "gems", "ext", "1001", "web", "SG").toBlocking().first();
        assertEquals("game-order-1", payments.orders.get(order.tradeNo).outTradeNo);

        inlineWebPay(order, true);
        assertEquals(2, result().code);

        webPay.paid.add(order.tradeNo);
        inlineWebPay(order, false);
        assertEquals(0, result().code);
    }
}
