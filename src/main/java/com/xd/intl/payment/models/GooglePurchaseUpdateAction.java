package com.xd.intl.payment.models;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * One outcome of the Google Play purchase flow; purchase is null when the flow did not end OK.
 */
public class GooglePurchaseUpdateAction {

    public final BillingResult billingResult;

    public final Purchase purchase;

    public GooglePurchaseUpdateAction(BillingResult billingResult, Purchase purchase) {
        this.billingResult = billingResult;
        this.purchase = purchase;
    }
}
