package com.xd.intl.payment.exceptions;

/**
 * A billing call that did not answer OK, with the billing response code.
 */
public class PayFlowException extends RuntimeException {

    private final int resultCode;

    /**
     * Carries the billing response code, so callers can act on the code itself.
     */
    public PayFlowException(int resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
