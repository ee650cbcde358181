/*
 * Receives one step's outcome: a wrapped result, or a code and message.
 */
package com.xd.intl.payment.wallet.flow;

public interface PayFlowCallback<T> {
    void onSuccess(PayFlowArbiter.PayFlowResult<T> payFlowResult);
    void onFail(int code, String msg);
}
