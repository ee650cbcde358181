package com.xd.intl.payment.wallet;

import android.app.Activity;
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

/**
 * A payment channel: connects to the store, queries products and purchases, starts a purchase and
 * consumes it. Purchase outcomes arrive on the subject given to init.
 */
public interface IPay {

    Context getAppContext();

    void init(PublishSubject<GooglePurchaseUpdateAction> purchaseAction);

    boolean isReady();

    Observable<? extends Object> connect();

    Observable<SkusWrapper> queryWithProducts(List<String> skuIds);

    Observable<SkuDetails> queryWithProduct(String skuId);

    Observable<PayResult> startPayWithProduct(Activity activity, String productId, String userId);

    Observable<Purchase.PurchasesResult> queryPurchases(String skuType);

    Observable<List<PurchaseDetails>> queryRestoredPurchases();

    void consumePurchaseInBackground(String orderId, Purchase purchase);
}
