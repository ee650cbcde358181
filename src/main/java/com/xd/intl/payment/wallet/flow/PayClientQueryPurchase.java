/*
 * Asks the BillingClient for the purchases it currently holds for one product type and reports
 * them to a PayFlowCallback as one step of the pay flow. enqueue starts the asynchronous query,
 * and the reply is moved onto this instance's single-thread scheduler. There an OK response is
 * repackaged as a Purchase.PurchasesResult inside the success result. Any other code becomes
 * onFail with that code and the debug message. clone copies the client and product type into a new
 * instance, and cancel ends the client's connection.
 */
package com.xd.intl.payment.wallet.flow;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.xd.intl.common.utils.TDSLogger;

import java.util.List;

public class PayClientQueryPurchase<T> extends PayFlowBaseCall<T> implements PayFlowCall<T> {
    private final BillingClient mBillingClient;
    /**
     * Product type string handed unchanged to queryPurchasesAsync.
     */
    private final String querySkuType;

    public PayClientQueryPurchase(BillingClient billingClient, String querySkuType) {
        this.mBillingClient = billingClient;
        this.querySkuType = querySkuType;
    }

    @Override
    public void enqueue(final PayFlowCallback<T> callback) {
        TDSLogger.i("query purchase sync begin");
        // With a null client nothing is queried and the callback is never invoked, so a caller
        // waiting on it receives no result.
        if (null != mBillingClient) {
            mBillingClient.queryPurchasesAsync(querySkuType, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull final BillingResult tempBillingResult, @NonNull final List<Purchase> tempResultList) {
                    Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber<? super Object> subscriber) {
                            if (tempBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                TDSLogger.i("query purchase sync success, purchase size: " + tempResultList.size());

                                // Bundles the billing result and the list, which may be empty when
                                // no purchases are held, into one object stored as the success
                                // data.
                                Purchase.PurchasesResult purchasesResult = new Purchase.PurchasesResult(tempBillingResult, tempResultList);
                                callback.onSuccess(new PayFlowArbiter.PayFlowResult(tempBillingResult, purchasesResult));
                            } else {
                                TDSLogger.e("query purchase sync failed: " + tempBillingResult.getDebugMessage());
                                callback.onFail(tempBillingResult.getResponseCode(), tempBillingResult.getDebugMessage());


                            }
                            subscriber.onNext(new Object());
                            subscriber.onCompleted();
                        }
                    })
                            .subscribeOn(realCallsingleThreadScheduler)
                            .observeOn(realCallsingleThreadScheduler)
                            .subscribe(new Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Unlike the other steps, this path keeps the thrown
                                    // exception's message in the failure text sent with code 9999.
                                    String msg = "query purchase sync failed: " + throwable.getMessage();
                                    TDSLogger.e(msg);
                                    callback.onFail(9999, msg);
                                }
                            });
                }
            });
        }
    }

    @Override
    public PayFlowCall<T> clone() {
        return new PayClientQueryPurchase<T>(mBillingClient, querySkuType);
    }

    @Override
    public void cancel() {
        mBillingClient.endConnection();
    }

}
