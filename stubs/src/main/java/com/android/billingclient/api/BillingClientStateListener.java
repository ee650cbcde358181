// Stand-in for Google Play Billing 4.x (not served): a listener the client calls on its background thread.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
