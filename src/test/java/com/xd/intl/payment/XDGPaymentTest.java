/*
 * Exercises the payment module end to end against the PlayStore billing helper and the
 * PaymentBackend routes on the host's backend. setUp resets PlayStore and the payment singletons
 * before the SdkTestHost is built, then registers XDGPaymentServiceImpl on a Bridge. Most tests
 * run init, then login, then sell, and then send JSON to the bridge and check the single answer.
 * They also check what PaymentBackend recorded (orders, uploaded payments, refunds) and what
 * PlayStore still owns or has consumed. Answers, uploads and consumption happen on other threads,
 * so each check after an asynchronous step waits with SdkTestHost.await instead of asserting at
 * once.
 */
package com.xd.intl.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taptap.reactor.subjects.PublishSubject;
import com.tds.common.bridge.Bridge;
import com.tds.common.isc.IscServiceManager;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.SP;
import com.xd.intl.payment.adapter.RefundListAdapter;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.RepayAction;
import com.xd.intl.payment.ui.PromotionExchangeDialog;
import com.xd.intl.payment.ui.repay.RepayProductListDialogFragment;
import com.xd.intl.payment.unityBridge.XDGPaymentServiceImpl;
import com.xd.intl.payment.utils.IncompleteTransactionManager;
import com.xd.intl.payment.wallet.XDGPaymentResult;
import com.xd.intl.stub.backend.AccountBackend;
import com.xd.intl.stub.backend.PaymentBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The payment jobs as a game reaches them: the module starts through XDGSDK.init (ISC), then the
 * game calls the payment bridge with JSON, against the Play Billing and backend stand-ins. Each test
 * starts a fresh payment module, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class XDGPaymentTest {
    private SdkTestHost host;
    /**
     * payments is read in upload order, orders is keyed by trade number, and refunds is keyed by
     * user id and then by trade number.
     */
    private PaymentBackend payments;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // PlayStore keeps static state, so it is cleared before each test.
        PlayStore.reset();
        restart();
        host = new SdkTestHost("XDConfig.json");
        payments = new PaymentBackend(host.backend);
        // Only built for its effect on host.backend, which is needed before login() can succeed;
        // the instance is not kept.
        new AccountBackend(host.backend);
        bridge = new Bridge(host.activity);
        bridge.register(new XDGPaymentServiceImpl());
    }

    @After
    public void tearDown() {
        XDGAccount.logout();
        host.close();
    }

    /** A new process: the payment core and the incomplete-transaction cache are made anew. */
    private static void restart() throws ReflectiveOperationException {
        // Sets the static field named instance to null on both classes, and throws if either class
        // lacks such a field. The incomplete-transaction test also calls this in the middle of the
        // test.
        for (Class<?> type : new Class<?>[]{XDPaymentCore.class, IncompleteTransactionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private void init() {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Starts the SDK as the game would; the callback gives a success flag that is then
        // required to be true.
        XDGSDK.init(host.activity, (success, message) -> done.set(success));
        SdkTestHost.await(() -> done.get() != null);
        assertTrue(done.get());
    }

    /** Logs in as a guest, as the game does before a purchase; not a double click after the last login. */
    private void login() throws InterruptedException {
        Thread.sleep(500);
        AtomicReference<XDGUser> user = new AtomicReference<>();
        // The guest login answers through a callback; the test waits until a user arrives.
        XDGAccount.loginByType(LoginEntryType.GUEST, (xdgUser, error) -> user.set(xdgUser));
        SdkTestHost.await(() -> user.get() != null);
    }

    /** A product that Google Play and the game's server both sell. */
    private void sell(String productId) {
        // 1,990,000 micros is $1.99 times one million. The server side sells the same id at "1.99"
        // USD in region SG.
        PlayStore.addProduct(productId, "$1.99", 1_990_000, "USD", productId);
        payments.addProduct(productId, productId, "1.99", "USD", "SG");
    }

    /** Calls the bridge as the engine does; answers arrive in the returned list. */
    private List<String> send(String method, String args) {
        // A thread-safe list, because answers can be added from another thread while the test
        // reads the list.
        List<String> answers = new CopyOnWriteArrayList<>();
        bridge.call("{\"service\":\"XDGPaymentService\",\"method\":\"" + method + "\",\"args\":" + args + "}", answers::add);
        return answers;
    }

    /** Waits for the answer, and then a moment longer to see that no second one comes. */
    private static JsonObject answer(List<String> answers) {
        SdkTestHost.await(() -> !answers.isEmpty());
        // After the first answer arrives, waits 300 ms more and then requires exactly one answer,
        // with the list shown in the failure message.
        long end = System.currentTimeMillis() + 300;
        SdkTestHost.await(() -> System.currentTimeMillis() > end);
        assertEquals(answers.toString(), 1, answers.size());
        return JsonParser.parseString(answers.get(0)).getAsJsonObject();
    }

    private JsonObject call(String method, String args) {
        return answer(send(method, args));
    }

    private static int errorCode(JsonObject answer) {
        // An answer with no error key counts as code 0, which the tests treat as success.
        return answer.has("error") ? answer.getAsJsonObject("error").get("code").getAsInt() : 0;
    }

    @Test
    public void initThroughIscStartsThePaymentModule() {
        JsonObject before = call("queryWithProductIds", "{\"productIds\":[\"gems\"]}");
        // Before init, the bridge answers with an error object instead of querying.
        assertEquals("you must init sdk first!", before.getAsJsonObject("error").get("error_msg").getAsString());
        init();
        JsonObject after = call("queryWithProductIds", "{\"productIds\":[\"gems\"]}");
        assertEquals(0, errorCode(after));
        // After init, the same query answers no error and an empty product list, because Play
        // offers no products yet.
        assertEquals(0, after.getAsJsonArray("products").size());
    }

    @Test
    public void skuDetailsComeFromGooglePlay() {
        init();
        PlayStore.addProduct("gems", "$1.99", 1_990_000, "USD", "Gems");
        // Only products that Google Play knows are returned: gems is found, coins is not, which
        // gives one product.
        JsonObject answer = call("queryWithProductIds", "{\"productIds\":[\"gems\",\"coins\"]}");
        assertEquals(1, answer.getAsJsonArray("products").size());
        JsonObject gems = answer.getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals("gems", gems.get("productId").getAsString());
        assertEquals("$1.99", gems.get("price").getAsString());
        assertEquals(1_990_000, gems.get("priceAmountMicros").getAsLong());
    }

    @Test
    public void productListComesFromTheServerForTheRegion() {
        init();
        // With the target region set to SG, the server list keeps gems (SG) and drops coins (US).
        // The region is set back to null at the end.
        EnvHelper.setTargetCountryOrRegion("SG");
        payments.addProduct("gems", "Gems", "1.99", "USD", "SG");
        payments.addProduct("coins", "Coins", "0.99", "USD", "US");
        JsonObject answer = call("queryProductList", "{\"productIds\":[\"gems\",\"coins\"]}");
        assertEquals(1, answer.getAsJsonArray("products").size());
        assertEquals("1.99", answer.getAsJsonArray("products").get(0).getAsJsonObject().get("salePrice").getAsString());
        EnvHelper.setTargetCountryOrRegion(null);
    }

    @Test
    public void restorablePurchasesAreListed() {
        init();
        // A purchase already owned on Play is listed with its token, product id and Play order id.
        Purchase owned = PlayStore.own("gems", "GPA.1");
        JsonObject transaction = call("queryRestoredPurchases", "{}").getAsJsonArray("transactions").get(0).getAsJsonObject();
        assertEquals(owned.getPurchaseToken(), transaction.get("purchaseToken").getAsString());
        assertEquals("gems", transaction.get("productId").getAsString());
        assertEquals("GPA.1", transaction.get("orderId").getAsString());
    }

    /**
     * The game order used by the payWithProduct calls in the bridge tests.
     */
    private static final String ORDER = "{\"orderId\":\"game-1\",\"productId\":\"gems\",\"roleId\":\"r1\",\"serverId\":\"s1\",\"ext\":\"x\"}";

    @Test
    public void buyingAProductUploadsThePurchaseAndConsumesIt() throws Exception {
        init();
        login();
        sell("gems");
        // Makes the next purchase flow succeed; the unpaid test leaves this unset and gets the
        // cancel answer.
        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        List<Object[]> answers = new CopyOnWriteArrayList<>();
        // Uses the Java API directly rather than the bridge; the callback receives the result
        // together with the purchase event parameters.
        XDGPayment.payWithProduct("game-1", "gems", "r1", "s1", "x", new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object data) {
                answers.add(new Object[]{result, data});
            }
        });
        SdkTestHost.await(() -> !answers.isEmpty());
        assertEquals(0, ((XDGPaymentResult) answers.get(0)[0]).code);
        XDGPurchaseEventParametersBean event = (XDGPurchaseEventParametersBean) answers.get(0)[1];
        // The revenue and currency come from the server product, "1.99" USD.
        assertEquals("game-1 gems 1.99 USD", event.getOrderID() + " " + event.getProductID() + " " + event.getRevenue() + " " + event.getCurrency());
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        PaymentBackend.Order order = payments.orders.values().iterator().next();
        // The backend order belongs to the guest user "1001" and keeps the game's order id as its
        // out trade number.
        assertEquals("1001", order.userId);
        assertEquals("game-1", order.outTradeNo);
        JsonObject upload = payments.payments.get(0);
        // The upload refers to the backend order by its trade number and sends the Play purchase
        // token as the receipt.
        assertEquals(order.tradeNo, upload.get("tradeNo").getAsString());
        String token = upload.get("receipt").getAsString();
        // Consumption happens after the upload and on its own thread, so the test waits for it;
        // afterwards Play owns nothing.
        SdkTestHost.await(() -> PlayStore.consumed().contains(token));
        assertTrue(PlayStore.owned().isEmpty());
    }

    @Test
    public void anUnpaidPurchaseAnswersCancel() throws Exception {
        init();
        login();
        sell("gems");
        // Without a purchase result set, the purchase answers code 1 with the cancel toast, and
        // nothing is uploaded.
        assertEquals(1, errorCode(call("payWithProduct", ORDER)));
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(payments.payments.isEmpty());
    }

    @Test
    public void anOwnedProductIsUploadedAgain() throws Exception {
        init();
        login();
        sell("gems");
        Purchase owned = PlayStore.own("gems", "GPA.1");
        // If the product is already owned, payWithProduct uploads that existing purchase's token
        // and consumes it instead of buying again.
        assertEquals(0, errorCode(call("payWithProduct", ORDER)));
        assertEquals(owned.getPurchaseToken(), payments.payments.get(0).get("receipt").getAsString());
        SdkTestHost.await(() -> PlayStore.consumed().contains(owned.getPurchaseToken()));
    }

    @Test
    public void aPromoCodeIsRedeemedAfterTheExchangeDialog() throws Exception {
        init();
        login();
        sell("gems");
        // Owning gems with an empty order id leads payWithProduct to show PromotionExchangeDialog
        // before it answers.
        Purchase promo = PlayStore.own("gems", "");
        List<String> answers = send("payWithProduct", ORDER);
        SdkTestHost.await(() -> host.activity.getFragmentManager().findFragmentByTag(PromotionExchangeDialog.TAG) != null);
        DialogFragment dialog = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(PromotionExchangeDialog.TAG);
        TextView title = dialog.getDialog().findViewById(com.xd.intl.payment.R.id.tv_alert_confirm_title);
        assertEquals("Redeem code", title.getText().toString());
        // Tapping the right-hand button of the dialog lets the purchase go on, so the bridge
        // answer arrives only after this click.
        dialog.getDialog().findViewById(com.xd.intl.common.R.id.tv_alert_right).performClick();
        assertEquals(0, errorCode(answer(answers)));
        JsonObject upload = payments.payments.get(0);
        assertEquals(promo.getPurchaseToken(), upload.get("receipt").getAsString());
        // The channel trade number sent is the purchase's empty order id.
        assertEquals("", upload.get("channelTradeNo").getAsString());
    }

    @Test
    public void aRestoredPurchaseIsUploadedOnce() throws Exception {
        init();
        login();
        sell("gems");
        Purchase owned = PlayStore.own("gems", "GPA.1");
        JsonObject answer = call("restorePurchase", "{\"purchaseToken\":\"" + owned.getPurchaseToken()
                + "\",\"productId\":\"gems\",\"orderId\":\"game-2\",\"roleId\":\"r1\",\"serverId\":\"s1\",\"ext\":\"x\"}");
        // The answer echoes the new game order id game-2; exactly one upload is made, with
        // orderType 3.
        assertEquals("game-2", answer.getAsJsonObject("orderInfo").get("orderId").getAsString());
        assertEquals(1, payments.payments.size());
        assertEquals(3, payments.payments.get(0).get("orderType").getAsInt());
        SdkTestHost.await(() -> PlayStore.consumed().contains(owned.getPurchaseToken()));
        assertTrue(PlayStore.owned().isEmpty());
        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        // A normal purchase after the restore uploads a new token, not the restored one.
        assertEquals(0, errorCode(call("payWithProduct", ORDER)));
        String tradeNo = payments.payments.get(1).get("tradeNo").getAsString();
        assertFalse(owned.getPurchaseToken().equals(payments.payments.get(1).get("receipt").getAsString()));
        TDSGlobalPaymentComponent upload = TDSGlobalPaymentComponent.getInstance();
        // toBlocking().first() waits for the first upload result. The restored token is refused
        // under the new trade number with type 0, but accepted again as game-2 with trade number
        // "0" and type 3.
        assertFalse(upload.uploadPayCertificate("game-1", "gems", owned.getPurchaseToken(), tradeNo, "GPA.1", 0, "s1", "r1", "x").toBlocking().first().isSuccess);
        assertTrue(upload.uploadPayCertificate("game-2", "gems", owned.getPurchaseToken(), "0", "GPA.1", 3, "s1", "r1", "x").toBlocking().first().isSuccess);
    }

    @Test
    public void anIncompleteTransactionIsUploadedAfterTheNextLogin() throws Exception {
        init();
        login();
        sell("gems");
        // While notifyAvailable is false, uploads fail: the purchase answers -3 and the Play
        // purchase stays owned.
        payments.notifyAvailable = false;
        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        assertEquals(-3, errorCode(call("payWithProduct", ORDER)));
        String token = PlayStore.owned().get(0).getPurchaseToken();
        payments.notifyAvailable = true;
        // Logs out, clears the singletons and starts XDPayment through ISC directly, which is how
        // the test simulates a new process.
        XDGAccount.logout();
        restart();
        IscServiceManager.service("XDPayment").method("init").call(host.activity);
        login();
        // After the next login the cached transaction is uploaded and consumed, and the cache
        // entry in shared preferences is left as an empty JSON array.
        SdkTestHost.await(() -> PlayStore.consumed().contains(token));
        assertEquals("[]", SP.getSP("incompleteTransactionCacheSP").getString("key_incomplete_transaction", null));
        // The failed upload's own retry, 5 s later, is accepted too.
        SdkTestHost.await(() -> payments.payments.size() == 2);
    }

    /** Refunds of the guest's orders: one Google Play order of "gems", one iOS order. */
    private void refund() {
        sell("gems");
        // Both refunds belong to guest 1001, so the refund lists of the logged-in guest show both
        // orders.
        payments.refund("1001", "T-android", "gems", "USD", 1.99, 2);
        payments.refund("1001", "T-ios", "crown", "USD", 0.99, 1);
    }

    @Test
    public void refundCheckListsOrdersWithGooglePricesForAndroidOnly() throws Exception {
        init();
        login();
        refund();
        JsonObject answer = call("checkRefundStatus", "{}");
        assertEquals(0, answer.get("code").getAsInt());
        JsonArray list = answer.getAsJsonObject("data").getAsJsonArray("list");
        // The Android row shows the Google Play price "$1.99"; the iOS row shows the currency
        // joined to the amount, "USD$0.99".
        assertEquals("$1.99", list.get(0).getAsJsonObject().get("price").getAsString());
        assertEquals("USD$0.99", list.get(1).getAsJsonObject().get("price").getAsString());
    }

    @Test
    public void anEmptyRefundListAnswersAtOnce() throws Exception {
        init();
        login();
        // With no refunds, the answer comes back at once with "no repay list" and no dialog is
        // added.
        JsonObject answer = call("checkRefundStatusWithUI", "{}");
        assertEquals("no repay list", answer.get("msg").getAsString());
        assertNull(host.activity.getFragmentManager().findFragmentByTag(RepayProductListDialogFragment.TAG));
    }

    private RepayProductListDialogFragment repayList() {
        SdkTestHost.await(() -> host.activity.getFragmentManager().findFragmentByTag(RepayProductListDialogFragment.TAG) != null);
        return (RepayProductListDialogFragment) host.activity.getFragmentManager().findFragmentByTag(RepayProductListDialogFragment.TAG);
    }

    private static RecyclerView rows(RepayProductListDialogFragment dialog) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.repayRecyclerView);
        // Rows exist only after measure and layout: the width is fixed at 600 and the height is
        // left unspecified so every row is laid out. Calling this again picks up adapter changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 600, list.getMeasuredHeight());
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt indexes the laid-out rows, which match adapter positions because every row
        // fits on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void theRepayListRepaysAnOrderAndCompletesWhenClosed() throws Exception {
        init();
        login();
        refund();
        List<String> answers = send("checkRefundStatusWithUI", "{}");
        RepayProductListDialogFragment dialog = repayList();
        SdkTestHost.await(() -> rows(dialog).getChildCount() == 2);
        RecyclerView list = rows(dialog);
        assertEquals("T-android $1.99 Repay", text(list, 0, R.id.orderIdTextView) + " "
                + text(list, 0, R.id.priceTextView) + " " + text(list, 0, R.id.repayTextView));
        assertEquals("Orders refunded on iOS can only be repaid on an iOS device.", text(list, 1, R.id.iosRefundRemindTextView));
        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        // Repaying buys gems again; once the purchase is uploaded, the row leaves the list.
        list.getChildAt(0).findViewById(R.id.repayTextView).performClick();
        SdkTestHost.await(() -> rows(dialog).getChildCount() == 1);
        // The repay upload makes a backend order of type 1 linked to the refunded trade number,
        // and the refund is removed from the backend.
        PaymentBackend.Order order = payments.orders.get(payments.payments.get(0).get("tradeNo").getAsString());
        assertEquals(1, order.orderType);
        assertEquals("T-android", order.refundTradeNo);
        assertFalse(payments.refunds.get("1001").containsKey("T-android"));
        // No bridge answer comes while the dialog stays open; closing it answers "repay complete".
        assertTrue(answers.isEmpty());
        dialog.getDialog().findViewById(R.id.repayCloseImageView).performClick();
        assertEquals("repay complete", answer(answers).get("msg").getAsString());
    }

    @Test
    public void aRowThatCannotBeRepaidSendsNoRepay() {
        RefundDetails refund = new RefundDetails();
        refund.supplyStatus = 2;
        RefundListAdapter adapter = new RefundListAdapter(new ArrayList<>(Collections.singletonList(refund)));
        List<RepayAction> repays = new ArrayList<>();
        PublishSubject<RepayAction> subject = PublishSubject.create();
        subject.subscribe(repays::add);
        adapter.bindSubject(subject);
        // The adapter is driven without a RecyclerView; the FrameLayout only serves as the parent
        // for inflating the row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(host.activity), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        // A row with supplyStatus 2 emits no RepayAction when clicked.
        row.itemView.findViewById(R.id.repayFrameLayout).performClick();
        assertTrue(repays.isEmpty());
    }

    @Test
    public void aRepayUploadedOnRetryLeavesTheListAndTheEmptyListCompletes() throws Exception {
        init();
        login();
        sell("gems");
        payments.refund("1001", "T-android", "gems", "USD", 1.99, 2);
        List<String> answers = send("checkRefundStatusWithUI", "{}");
        RepayProductListDialogFragment dialog = repayList();
        SdkTestHost.await(() -> rows(dialog).getChildCount() == 1);
        // Uploads fail from here, so the repay purchase cannot be uploaded and its row stays in
        // the list.
        payments.notifyAvailable = false;
        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        rows(dialog).getChildAt(0).findViewById(R.id.repayTextView).performClick();
        // The dialog logs the failed upload (-3); the order then waits for the 5 s retry.
        SdkTestHost.await(() -> ShadowLog.getLogsForTag("XDGSDK").stream().anyMatch(log -> log.msg.startsWith("repay T-android: -3")));
        assertEquals(1, rows(dialog).getChildCount());
        payments.notifyAvailable = true;
        // Once uploads are accepted again, the retry removes the last row, and the empty list
        // answers "repay complete" without the dialog being closed.
        assertEquals("repay complete", answer(answers).get("msg").getAsString());
        assertFalse(payments.refunds.get("1001").containsKey("T-android"));
    }
}
