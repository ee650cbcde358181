/*
 * Hands a single pay-flow result to a reactive Subscriber only after the result has arrived and
 * the Subscriber has requested data, in whichever order those happen. The arbiter is itself an
 * AtomicInteger holding one of four states, and emitResponse and request race on it with
 * compare-and-set. Whichever call finds the other already done delivers the result. For example,
 * request first moves WAITING to REQUESTED, and the later emitResponse moves REQUESTED to
 * TERMINATED and delivers. A result arriving first moves WAITING to HAS_RESPONSE, and the later
 * request delivers it. emitError terminates at once.
 */
package com.xd.intl.payment.wallet.flow;

import com.android.billingclient.api.BillingResult;
import com.taptap.reactor.Producer;
import com.taptap.reactor.Subscriber;
import com.xd.intl.common.utils.TDSLogger;

import java.util.concurrent.atomic.AtomicInteger;

class PayFlowArbiter<T> extends AtomicInteger implements Producer {

    private static final int STATE_WAITING = 0;
    private static final int STATE_REQUESTED = 1;
    private static final int STATE_HAS_RESPONSE = 2;
    private static final int STATE_TERMINATED = 3;

    private final Subscriber<? super PayFlowResult<T>> subscriber;
    private final PayFlowCall<T> call;
    /**
     * Written before the CAS to HAS_RESPONSE and volatile, so request sees the stored result once
     * it observes that state.
     */
    private volatile PayFlowResult<T> payFlowResult;

    public PayFlowArbiter(PayFlowCall<T> call, Subscriber<? super PayFlowResult<T>> subscriber) {
        this.subscriber = subscriber;
        this.call = call;
    }

    void emitResponse(PayFlowResult<T> payFlowResult) {
        // Tries at most 11 times; if the state is already HAS_RESPONSE or TERMINATED no case
        // matches, and after the loop an error is emitted instead of the result.
        for (int i = 0; i <= 10; i++) {
            int state = get();
            switch (state) {
                case STATE_WAITING:
                    this.payFlowResult = payFlowResult;
                    if (compareAndSet(STATE_WAITING, STATE_HAS_RESPONSE)) {
                        return;
                    }
                    break;
                case STATE_REQUESTED:
                    if (compareAndSet(STATE_REQUESTED, STATE_TERMINATED)) {
                        deliverResponse(payFlowResult);
                        return;
                    }
                    break;
            }
        }

        TDSLogger.e("unexpected error status");
        emitError(new Throwable("unexpected error status"));
    }

    void emitError(Throwable throwable) {
        set(STATE_TERMINATED);
        TDSLogger.i("emitError 000");
        try {
            subscriber.onError(throwable);
        } catch (Exception ignored) {
        }
    }

    private void deliverResponse(PayFlowResult<T> payFlowResult) {
        try {
            subscriber.onNext(payFlowResult);
            subscriber.onCompleted();
        } catch (Exception ignored) {
        }
    }


    @Override
    public void request(long n) {
        // Only zero is ignored; any other count, whatever its size, counts as one request because
        // at most one result exists.
        if (n == 0) {
            return;
        }
        for (; ; ) {
            int state = get();
            switch (state) {
                case STATE_WAITING:
                    if (compareAndSet(STATE_WAITING, STATE_REQUESTED)) {
                        return;
                    }
                    break;
                case STATE_REQUESTED:
                    return;
                case STATE_HAS_RESPONSE:
                    if (compareAndSet(STATE_HAS_RESPONSE, STATE_TERMINATED)) {
                        deliverResponse(payFlowResult);
                        return;
                    }
                    break;
                case STATE_TERMINATED:
                    return;
                default:
                    throw new IllegalStateException("Unknown state: " + state);
            }

        }
    }

    public static class PayFlowResult<T> {
        public final BillingResult billingResult;
        public final T data;

        public PayFlowResult() {
            this(null, null);
        }

        public PayFlowResult(BillingResult billingResult) {
            this(billingResult, null);
        }

        public PayFlowResult(BillingResult billingResult, T data) {
            this.billingResult = billingResult;
            this.data = data;
        }

    }

}
