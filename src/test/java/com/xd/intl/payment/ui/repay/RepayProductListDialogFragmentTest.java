package com.xd.intl.payment.ui.repay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.payment.R;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.utils.IncompleteTransactionManager;
import com.xd.intl.stub.backend.PaymentBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RepayProductListDialogFragmentTest {
    private SdkTestHost host;
    private PaymentBackend payments;
    private final AtomicInteger completions = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        payments = new PaymentBackend(host.backend);
        AtomicBoolean initialized = new AtomicBoolean();
        XDGSDK.init(host.activity, (success, message) -> initialized.set(true));
        SdkTestHost.await(initialized::get);
        GlobalUserStore.INSTANCE.saveXDUser(GsonUtils.json2Obj("{\"id\":\"1001\"}", XDGUser.class));
        TDSGlobalPaymentComponent.getInstance().init(PublishSubject.create());
        IncompleteTransactionManager.getInstance().init();
        PlayStore.reset();
        PlayStore.addProduct("gem", "US$1.99", 1_990_000, "USD", "Gem");
        payments.addProduct("gem", "Gem", "1.99", "USD", "SG");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RepayProductListDialogFragment show(PublishSubject<XDGOrderInfo> updateRepaySubject) {
        RepayProductListDialogFragment dialog = RepayProductListDialogFragment.newInstance("SG");
        dialog.show(host.activity.getFragmentManager(), RepayProductListDialogFragment.TAG);
        dialog.bindUpdateRepaySubject(updateRepaySubject);
        dialog.setRepayCompleteCallback(completions::incrementAndGet);
        return dialog;
    }

    private static RecyclerView list(RepayProductListDialogFragment dialog) {
        RecyclerView recyclerView = dialog.getView().findViewById(R.id.repayRecyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        recyclerView.layout(0, 0, 600, recyclerView.getMeasuredHeight());
        return recyclerView;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void refundListHasGooglePricesForAndroidOrders() {
        payments.refund("1001", "T-android", "gem", "USD", 1.99, 2);
        payments.refund("1001", "T-ios", "crown", "USD", 0.99, 1);
        AtomicReference<List<RefundDetails>> refunds = new AtomicReference<>();
        TDSGlobalPaymentComponent.getInstance().fetchRefundList().subscribe(wrapper -> refunds.set(wrapper.refundDetailsList));
        SdkTestHost.await(() -> refunds.get() != null);
        assertEquals("US$1.99", refunds.get().get(0).price);
        assertEquals("USD$0.99", refunds.get().get(1).price);
    }

    @Test
    public void repayingAnOrderRemovesItAndClosingCompletes() {
        payments.refund("1001", "T-android", "gem", "USD", 1.99, 2);
        payments.refund("1001", "T-ios", "crown", "USD", 0.99, 1);
        RepayProductListDialogFragment dialog = show(PublishSubject.create());
        SdkTestHost.await(() -> dialog.getView() != null && list(dialog).getChildCount() == 2);
        RecyclerView list = list(dialog);
        assertEquals("T-android", text(list, 0, R.id.orderIdTextView));
        assertEquals("US$1.99", text(list, 0, R.id.priceTextView));
        assertEquals("Repay", text(list, 0, R.id.repayTextView));
        assertEquals("Orders refunded on iOS can only be repaid on an iOS device.", text(list, 1, R.id.iosRefundRemindTextView));

        PlayStore.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        list.getChildAt(0).findViewById(R.id.repayTextView).performClick();
        SdkTestHost.await(() -> list(dialog).getChildCount() == 1);
        // The repay order names the refund it pays for, and the server settled it.
        PaymentBackend.Order order = payments.orders.get(payments.payments.get(0).get("tradeNo").getAsString());
        assertEquals(1, order.orderType);
        assertEquals("T-android", order.refundTradeNo);
        assertFalse(payments.refunds.get("1001").containsKey("T-android"));
        assertEquals(0, completions.get());

        dialog.getView().findViewById(R.id.repayCloseImageView).performClick();
        SdkTestHost.await(() -> completions.get() == 1);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void anOrderRepaidElsewhereLeavesTheListAndTheLastOneCompletes() {
        payments.refund("1001", "T-android", "gem", "USD", 1.99, 2);
        PublishSubject<XDGOrderInfo> updateRepaySubject = PublishSubject.create();
        RepayProductListDialogFragment dialog = show(updateRepaySubject);
        SdkTestHost.await(() -> dialog.getView() != null && list(dialog).getChildCount() == 1);
        updateRepaySubject.onNext(new XDGOrderInfo("T-other", "gem", "", "", "", 1, 0, "", false));
        SdkTestHost.await(() -> list(dialog).getChildCount() == 1);
        assertEquals(0, completions.get());
        updateRepaySubject.onNext(new XDGOrderInfo("T-android", "gem", "", "", "", 1, 0, "", false));
        SdkTestHost.await(() -> completions.get() == 1);
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }
}
