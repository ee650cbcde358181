/*
 * Declares a callback that receives one billing result paired with one purchase per call.
 */
package com.xd.intl.payment.wallet;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface PurchaseCallback {
    void onPurchasesUpdated(BillingResult billingResult, Purchase purchase);
}
