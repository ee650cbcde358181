package com.xd.intl.payment.entities;

import com.android.billingclient.api.BillingResult;

/**
 * The result of launching the Google Play purchase flow (not the purchase itself).
 */
public class PayResult {

    public final BillingResult billingResult;

    /**
     * Even an OK launch does not mean the purchase succeeded.
     */
    public PayResult(BillingResult billingResult) {
        this.billingResult = billingResult;
    }
}
