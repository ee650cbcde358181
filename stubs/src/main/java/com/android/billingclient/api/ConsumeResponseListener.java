// Stand-in for Google Play Billing 4.x (not served): a listener the client calls on its background thread.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
