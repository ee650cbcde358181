/*
 * Queries Google Play for product details matching the given SkuDetailsParams and reports them to
 * a PayFlowCallback as one step of the pay flow. enqueue starts the asynchronous query, and the
 * billing library's reply is moved onto this instance's single-thread scheduler. There an OK
 * response becomes a success result whose data is a SkusWrapper around the returned list. Any
 * other code becomes onFail with that code and the debug message. clone builds a new instance over
 * the same client and parameters, and cancel ends the client's connection.
 */
package com.xd.intl.payment.wallet.flow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.entities.SkusWrapper;

import java.util.List;

public class PayClientFetchProducts<T> extends PayFlowBaseCall<T> implements PayFlowCall<T> {

    /**
     * Both fields are final and shared with clones, so every clone queries the same client with
     * the same parameters.
     */
    final BillingClient billingClient;
    final SkuDetailsParams skuDetailsParams ;
    public PayClientFetchProducts(BillingClient billingClient, SkuDetailsParams skuDetailsParams) {
        this.billingClient = billingClient;
        this.skuDetailsParams = skuDetailsParams;
    }

    @Override
    public void enqueue(final PayFlowCallback<T> callback) {
        TDSLogger.i("enqueue query products begin");
        billingClient.querySkuDetailsAsync(skuDetailsParams,new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            TDSLogger.i("fetch SkuDetailsResponse success");
                            // The list is annotated nullable and is passed to SkusWrapper as
                            // received, so a null list can reach the wrapper on an OK response.
                            SkusWrapper wrapper = new SkusWrapper(list);
                            // Raw PayFlowResult: the wrapper is stored as data without checking
                            // that it matches T.
                            PayFlowArbiter.PayFlowResult payFlowResult = new PayFlowArbiter.PayFlowResult<>(billingResult, wrapper);
                            callback.onSuccess(payFlowResult);
                        } else {
                            TDSLogger.i("fetch SkuDetailsResponse error");
                            callback.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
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
                                TDSLogger.i("onBillingSetupFinished connect fail");
                                // Reached if the callback throws inside the subscribe body;
                                // reported as onFail with the fixed code 9999.
                                callback.onFail(9999, "未知错误");
                            }
                        });
            }
        });
    }

    @Override
    public PayFlowCall<T> clone() {
        return new PayClientFetchProducts<>(billingClient, skuDetailsParams);
    }

    @Override
    public void cancel() {
        billingClient.endConnection();
    }
}
