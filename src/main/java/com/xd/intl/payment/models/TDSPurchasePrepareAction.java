package com.xd.intl.payment.models;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The preparation of a purchase started or ended (Constants.PurchasePrepareStage).
 */
public class TDSPurchasePrepareAction extends TDSPurchaseUpdateAction {

    public final int stage;

    public TDSPurchasePrepareAction(WeakReference<Activity> activityReference, int stage) {
        super(activityReference);
        this.stage = stage;
    }
}
