// Stand-in for Google Play Billing 4.x (not served): a client of the PlayStore stand-in. Calls are
// answered, as Billing does, on a background thread; a client that is not connected answers
// SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Play Billing, a connection here always succeeds at once and never drops, and a purchase
 * flow shows no screen: its outcome comes from PlayStore.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final ExecutorService billingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "billing");
        thread.setDaemon(true);
        return thread;
    });

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
        PlayStore.packageName = context.getPackageName();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("billing response " + code).build();
    }

    private BillingResult connected(int code) {
        return result(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        billingThread.execute(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Subscription queries get an empty list here and below, unlike Play Billing, which looks up
     * subscription products and purchases.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        billingThread.execute(() -> {
            boolean inapp = SkuType.INAPP.equals(params.getSkuType());
            responseListener.onSkuDetailsResponse(connected(BillingResponseCode.OK),
                    ready && inapp ? PlayStore.details(params.getSkusList()) : new ArrayList<SkuDetails>());
        });
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener responseListener) {
        billingThread.execute(() -> responseListener.onQueryPurchasesResponse(connected(BillingResponseCode.OK),
                ready && SkuType.INAPP.equals(skuType) ? PlayStore.owned() : new ArrayList<Purchase>()));
    }

    /** Starts the purchase flow; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.getSkuDetails() == null) {
            return connected(BillingResponseCode.DEVELOPER_ERROR);
        }
        final String sku = params.getSkuDetails().getSku();
        billingThread.execute(() -> {
            List<Purchase> purchases = new ArrayList<>();
            int code = PlayStore.purchase(sku, purchases);
            listener.onPurchasesUpdated(result(code), purchases.isEmpty() ? null : purchases);
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        billingThread.execute(() -> responseListener.onAcknowledgePurchaseResponse(
                connected(ready ? PlayStore.acknowledge(params.getPurchaseToken()) : 0)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        billingThread.execute(() -> responseListener.onConsumeResponse(
                connected(ready ? PlayStore.consume(params.getPurchaseToken()) : 0), params.getPurchaseToken()));
    }
}
