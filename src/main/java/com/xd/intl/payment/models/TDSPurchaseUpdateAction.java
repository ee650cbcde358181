package com.xd.intl.payment.models;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * An update of the purchase flow for the payment core's UI (loading, repay list), with the
 * Activity that started the purchase.
 */
public abstract class TDSPurchaseUpdateAction {

    public final WeakReference<Activity> activityReference;

    protected TDSPurchaseUpdateAction(WeakReference<Activity> activityReference) {
        this.activityReference = activityReference;
    }
}
