/*
 * Acknowledges one Google Play purchase through the BillingClient and reports the outcome to a
 * PayFlowCallback as one step of the pay flow. enqueue starts the asynchronous acknowledge call.
 * When the billing library answers, the result is moved onto this instance's single-thread
 * scheduler. There the callback receives either a success result carrying the purchase token or a
 * failure with the billing response code. clone builds a fresh instance over the same client and
 * parameters, and cancel ends that client's connection, which affects any other step using the
 * same client.
 */
package com.xd.intl.payment.wallet.flow;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.xd.intl.common.utils.TDSLogger;

//确认购买
public class PayClientAcknowledge<T> extends PayFlowBaseCall<T> implements PayFlowCall<T> {
    BillingClient billingClient;
    AcknowledgePurchaseParams acknowledgePurchaseParams;

    public PayClientAcknowledge(BillingClient billingClient, AcknowledgePurchaseParams acknowledgePurchaseParams) {
        this.billingClient = billingClient;
        this.acknowledgePurchaseParams = acknowledgePurchaseParams;
    }

    @Override
    public void enqueue(PayFlowCallback<T> callback) {
        TDSLogger.i("acknowledge process:" + Thread.currentThread().getId());
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            TDSLogger.i("acknoledge success:" + "[" + "]");
                            // On success the data slot holds the purchase token taken from the
                            // request parameters, not anything returned by the billing library.
                            PayFlowArbiter.PayFlowResult payFlowResult = new PayFlowArbiter.PayFlowResult<>(billingResult, acknowledgePurchaseParams.getPurchaseToken());
                            callback.onSuccess(payFlowResult);

                        } else {
                            TDSLogger.i("acknoledge fail:" + "[" + "]");
                            callback.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                        // The emitted item is ignored; onNext and onCompleted only end the inner
                        // Observable after the callback has run.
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
                                // Reached if the callback throws inside the subscribe body; the
                                // throw is reported through onFail with the fixed code 9999 and
                                // fixed message.
                                callback.onFail(9999, "未知错误");
                            }
                        });
            }
        });
    }

    @Override
    public PayFlowCall<T> clone() {
        return new PayClientAcknowledge<>(billingClient, acknowledgePurchaseParams);
    }

    @Override
    public void cancel() {
        billingClient.endConnection();
    }
}
