/*
 * Turns a stream of PayFlowResult wrappers into a stream of their data values and treats any
 * non-OK billing result as an error. call subscribes the upstream source with an inner subscriber
 * that forwards data for OK results. Otherwise it raises a PayFlowException downstream and then
 * suppresses further completion and error signals.
 */
package com.xd.intl.payment.wallet.flow;

import com.android.billingclient.api.BillingClient;
import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.exceptions.PayFlowException;

public class PayFlowOnSubscribe<T> implements Observable.OnSubscribe<T> {

    private final Observable.OnSubscribe<PayFlowArbiter.PayFlowResult<T>> upstream;

    public PayFlowOnSubscribe(Observable.OnSubscribe<PayFlowArbiter.PayFlowResult<T>> upstream) {
        this.upstream = upstream;
    }

    @Override
    public void call(Subscriber<? super T> subscriber) {
        upstream.call(new PayFlowOnSubscriber<T>(subscriber));
    }

    private static class PayFlowOnSubscriber<R> extends Subscriber<PayFlowArbiter.PayFlowResult<R>> {
        private final Subscriber<? super R> subscriber;
        /**
         * Set once a non-OK result has been turned into an error, so the upstream's following
         * onCompleted or onError is not sent downstream a second time.
         */
        private boolean subscriberTerminated;

        PayFlowOnSubscriber(Subscriber<? super R> subscriber) {
            super(subscriber);
            this.subscriber = subscriber;
        }

        @Override
        public void onCompleted() {
            if (!subscriberTerminated) {
                subscriber.onCompleted();
            }
        }

        @Override
        public void onError(Throwable e) {
            TDSLogger.i("PayFlowOnSubscribe: onError:000");
            if (!subscriberTerminated) {
                TDSLogger.i("PayFlowOnSubscribe: onError:111:" + e.getMessage());
                subscriber.onError(e);
            }
        }

        @Override
        public void onNext(PayFlowArbiter.PayFlowResult<R> payFlowResult) {
            TDSLogger.i("PayFlowOnSubscribe: onNext 000");
            // OK requires a non-null wrapper and a non-null billing result; the data itself may be
            // null and is forwarded as is.
            if (payFlowResult != null && null != payFlowResult.billingResult && payFlowResult.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                TDSLogger.i("PayFlowOnSubscribe: onNext 111");
                subscriber.onNext(payFlowResult.data);
            } else {
                TDSLogger.i("PayFlowOnSubscribe: onNext 222");
                subscriberTerminated = true;
                try {
                    String debugMessage = "未知错误";
                    // Fallback when the wrapper or billing result is null is code 9999 with a
                    // fixed message; otherwise the billing result's own values are used, e.g. a
                    // result with response code 7 yields a PayFlowException carrying 7 and its
                    // debug message.
                    int respondCode = 9999;
                    if (null != payFlowResult && null != payFlowResult.billingResult) {
                        debugMessage = payFlowResult.billingResult.getDebugMessage();
                        respondCode = payFlowResult.billingResult.getResponseCode();
                    }
                    subscriber.onError(new PayFlowException(respondCode, debugMessage));
                } catch (Exception ignored) {
                }
            }
        }
    }

}
