package com.xd.intl.payment.callback;

import com.xd.intl.payment.entities.IncompleteTransactionBean;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.wallet.XDGPaymentResult;

/**
 * The caller's answer to a payment call. The payment component reports through
 * onPaymentCallbackReal, which first lets the inner callback (result toast, tracking) see the
 * result and then hands it to onPaymentCallback.
 */
public abstract class XDGPaymentCallback<T> {

    public interface InnerCallback<T> {
        void onPaymentCallback(XDGPaymentResult result, Object ex);
    }

    /**
     * The order this callback is paying for; the component writes the server's trade number into it.
     */
    public XDGOrderInfo originOrderInfo;

    public IncompleteTransactionBean currentIncompleteTransactionBean;

    private InnerCallback<T> innerCallback;

    public abstract void onPaymentCallback(XDGPaymentResult result, T data);

    @SuppressWarnings("unchecked")
    public void onPaymentCallbackReal(XDGPaymentResult result, Object ex) {
        // The inner callback always runs first, so the toast and tracking happen even if the
        // caller's handler throws.
        if (innerCallback != null) {
            innerCallback.onPaymentCallback(result, ex);
        }
        // The cast is unchecked. A wrong type throws ClassCastException on entry to the subclass's
        // method, not here.
        onPaymentCallback(result, (T) ex);
    }

    public void fillOrderInfo(XDGOrderInfo orderInfo) {
        this.originOrderInfo = orderInfo;
    }

    /**
     * Holds one inner callback; setting it again replaces the old one.
     */
    public void setInnerCallBack(InnerCallback<T> innerCallback) {
        this.innerCallback = innerCallback;
    }
}
