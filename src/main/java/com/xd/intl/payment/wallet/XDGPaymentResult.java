package com.xd.intl.payment.wallet;

/**
 * The outcome of a payment call: 0 ok, 1 user cancel, 2 processing or already used, -1 error,
 * -2 network, -3 upload error, -4 fatal. The bridge serializes the fields by their names.
 */
public class XDGPaymentResult {

    public int code;

    public String debugMessage;

    public XDGPaymentResult(int code, String debugMessage) {
        this.code = code;
        this.debugMessage = debugMessage;
    }
}
