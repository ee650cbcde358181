/*
 * Contract for one pay-flow step: start it, copy it, or stop it.
 */
package com.xd.intl.payment.wallet.flow;

public interface PayFlowCall<T> extends Cloneable {
    void enqueue(PayFlowCallback<T> callback);
    PayFlowCall<T> clone();
    void cancel();
}
