/*
 * Consumes one purchase through the BillingClient so the item can be bought again, and reports the
 * outcome to a PayFlowCallback as one step of the pay flow. enqueue issues the asynchronous
 * consume call, and the billing library's answer is moved onto this instance's single-thread
 * scheduler. There the callback receives either a result holding the consumed purchase token or a
 * failure carrying the billing response code and debug message. clone copies the client and
 * parameters into a new instance, and cancel ends the shared client's connection.
 */
package com.xd.intl.payment.wallet.flow;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.xd.intl.common.utils.TDSLogger;

//消耗掉商品
public class PayClientConsume<T> extends PayFlowBaseCall<T> implements PayFlowCall<T> {
    private final BillingClient billingClient;
    private final ConsumeParams consumeParams;

    /**
     * Private and sets both fields to null, so only the two-argument constructor yields an
     * instance that can run enqueue.
     */
    private PayClientConsume() {
        this.billingClient = null;
        consumeParams = null;
    }

    public PayClientConsume(BillingClient billingClient, ConsumeParams consumeParams) {
        this.billingClient = billingClient;
        this.consumeParams = consumeParams;
    }

    @Override
    public void enqueue(PayFlowCallback<T> callback) {
        TDSLogger.i("consume process:" + Thread.currentThread().getId());
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            TDSLogger.i("consume success token:" + "[" + purchaseToken + "]");
                            // The data slot carries the token returned with the consume response.
                            callback.onSuccess(new PayFlowArbiter.PayFlowResult(billingResult, purchaseToken));
                        } else {
                            TDSLogger.i("consume fail token:" + "[" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + "]");
                            callback.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                        // The emitted item is ignored; it only completes the inner Observable once
                        // the callback has run.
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
                                // Reached if the callback throws inside the subscribe body; that
                                // throw is turned into onFail with the fixed code 9999.
                                TDSLogger.i("onBillingSetupFinished connect fail");
                                callback.onFail(9999, "未知错误");
                            }
                        });
            }
        });
    }

    @Override
    public PayFlowCall<T> clone() {
        return new PayClientConsume<>(billingClient, consumeParams);
    }

    @Override
    public void cancel() {
        billingClient.endConnection();
    }
}
