package com.xd.intl.payment.exceptions;

/**
 * A purchase update that arrived while no payment callback was waiting for it.
 */
public class NoPaymentCallbackException extends RuntimeException {
}
