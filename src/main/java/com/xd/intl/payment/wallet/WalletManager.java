/*
 * Exposes the payment interface through one process-wide instance that forwards every call to a
 * single GooglePay built with the same Application. getInstance creates that instance on first use
 * with double-checked locking; later calls return it and ignore their argument. Callers then
 * follow GooglePay's order: init with the purchase-update subject comes before connecting,
 * querying or paying.
 */
package com.xd.intl.payment.wallet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.taptap.reactor.Observable;
import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.payment.entities.PayResult;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.SkusWrapper;
import com.xd.intl.payment.models.GooglePurchaseUpdateAction;

import java.util.List;

public class WalletManager implements IPay {

    private final IPay googlePay;

    private Application app;


    /**
     * Channel ids are held as int constants; GooglePlay is 0.
     */
    public interface PayChannel {
        int GooglePlay = 0;
    }

    private WalletManager() {
        googlePay = new GooglePay(null);
    }

    private WalletManager(Application application) {
        app = application;
        googlePay = new GooglePay(application);
    }

    /**
     * volatile so that a thread reading a non-null instance outside the lock sees it fully
     * constructed.
     */
    private static volatile WalletManager instance;

    /**
     * The Application passed on the first call is kept for the life of the process; a different
     * one passed later has no effect.
     */
    public static WalletManager getInstance(Application application) {
        if (instance == null) {
            synchronized (WalletManager.class) {
                if (instance == null) {
                    synchronized (WalletManager.class) {
                        instance = new WalletManager(application);
                    }
                }
            }
        }
        return instance;
    }


    @Override
    public Context getAppContext() {
        return app;
    }

    @Override
    public void init(PublishSubject<GooglePurchaseUpdateAction> purchaseAction) {
        // Must be called before the other members, since GooglePay builds its billing client here.
        googlePay.init(purchaseAction);
    }

    @Override
    public boolean isReady() {
        return googlePay.isReady();
    }

    @Override
    public Observable<? extends Object> connect() {
        return googlePay.connect();
    }

    @Override
    public Observable<SkusWrapper> queryWithProducts(List<String> skuIds) {
        return googlePay.queryWithProducts(skuIds);
    }

    @Override
    public Observable<SkuDetails> queryWithProduct(String skuId) {
        return googlePay.queryWithProduct(skuId);
    }

    @Override
    public Observable<PayResult> startPayWithProduct(Activity activity, String productId, String userId) {
        return googlePay.startPayWithProduct(activity, productId, userId);
    }


    @Override
    public Observable<Purchase.PurchasesResult> queryPurchases(String skuType) {
        return googlePay.queryPurchases(skuType);
    }

    @Override
    public Observable<List<PurchaseDetails>> queryRestoredPurchases() {
        return googlePay.queryRestoredPurchases();
    }

    @Override
    public void consumePurchaseInBackground(String orderId, Purchase purchase) {
        googlePay.consumePurchaseInBackground(orderId, purchase);
    }
}
