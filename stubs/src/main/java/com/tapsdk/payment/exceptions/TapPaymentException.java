// Stand-in for the maker's TapPayment billing SDK: a failed request.
package com.tapsdk.payment.exceptions;

public class TapPaymentException extends Exception {
    public String message;

    public TapPaymentException(String message) {
        super(message);
        this.message = message;
    }
}
