/*
 * Opens the BillingClient's connection to Google Play as the first step of the pay flow and
 * reports setup success or failure to a PayFlowCallback. enqueue guards against overlapping starts
 * with the connecting flag and asks the client to start. The setup result goes to this instance's
 * single-thread scheduler, where the callback runs and the flag is cleared. clone gives a new
 * instance with its own flag and scheduler over the same client, so the guard only covers repeated
 * enqueue calls on one instance.
 */
package com.xd.intl.payment.wallet.flow;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.xd.intl.common.utils.TDSLogger;

//连接 google play
public class PayClientConnect<T> extends PayFlowBaseCall<T> implements PayFlowCall<T> {

    final BillingClient billingClient;
    /**
     * Set before startConnection and cleared only after the setup result or an error has been
     * handed to the callback; volatile because it is written on the scheduler thread and read on
     * the caller's thread.
     */
    private volatile boolean connecting = false;

    public PayClientConnect(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void enqueue(PayFlowCallback<T> callback) {
        TDSLogger.i("enqueue connect service begin");
        // A second enqueue while a start is pending fails at once with code 9999 instead of
        // starting another connection.
        if (connecting) {
            callback.onFail(9999, "未知错误");
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(Subscriber<? super Object> subscriber) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            TDSLogger.i("onBillingSetupFinished connect success");
                            // A successful connection carries no data, only the billing result.
                            PayFlowArbiter.PayFlowResult payFlowResult = new PayFlowArbiter.PayFlowResult<>(billingResult, null);
                            callback.onSuccess(payFlowResult);
                        } else {
                            TDSLogger.i("onBillingSetupFinished connect fail");
                            callback.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                        connecting = false;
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
                                callback.onFail(9999, "未知错误");
                                connecting = false;
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public PayFlowCall<T> clone() {
        return new PayClientConnect<T>(billingClient);
    }

    @Override
    public void cancel() {
        billingClient.endConnection();
    }
}
