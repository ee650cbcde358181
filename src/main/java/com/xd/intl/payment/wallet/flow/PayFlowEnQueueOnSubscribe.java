/*
 * Adapts a PayFlowCall into an Observable source. Each subscription clones the call, ties it to
 * the subscriber through a PayFlowArbiter, and enqueues it. Success is routed to emitResponse, and
 * failure goes to emitError as a PayFlowException.
 */
package com.xd.intl.payment.wallet.flow;

import com.taptap.reactor.Observable;
import com.taptap.reactor.Subscriber;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.exceptions.PayFlowException;

public class PayFlowEnQueueOnSubscribe<T> implements Observable.OnSubscribe<PayFlowArbiter.PayFlowResult<T>> {

    private final PayFlowCall<T> payFlowCall;

    public PayFlowEnQueueOnSubscribe(PayFlowCall<T> payFlowCall) {
        this.payFlowCall = payFlowCall;
    }

    @Override
    public void call(final Subscriber<? super PayFlowArbiter.PayFlowResult<T>> subscriber) {
        // Cloning leaves the template untouched, so each subscription runs its own copy with its
        // own scheduler.
        final PayFlowCall<T> call = payFlowCall.clone();
        TDSLogger.i("PayFlowEnQueueOnSubscribe call " + Thread.currentThread().getId());
        final PayFlowArbiter<T> arbiter = new PayFlowArbiter<T>(call, subscriber);
        // The producer is installed before the call starts, so an early result waits in the
        // arbiter until the subscriber requests it.
        subscriber.setProducer(arbiter);
        call.enqueue(new PayFlowCallback<T>() {
            @Override
            public void onSuccess(PayFlowArbiter.PayFlowResult<T> payFlowResult) {
                TDSLogger.i("PayFlowEnQueueOnSubscribe success:" + Thread.currentThread().getId());
                arbiter.emitResponse(payFlowResult);
            }

            @Override
            public void onFail(int code, String msg) {
                TDSLogger.i("PayFlowEnQueueOnSubscribe code:" + code + ", message:" + msg);
                arbiter.emitError(new PayFlowException(code, msg));
            }
        });
    }
}
