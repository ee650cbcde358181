package com.xd.intl.payment.models;

import android.app.Activity;

import com.xd.intl.payment.entities.PurchaseDetails;

import java.lang.ref.WeakReference;

/**
 * An order's upload changed state (Constants.OrderStatus).
 */
public class TDSOrderUpdateAction extends TDSPurchaseUpdateAction {

    public final PurchaseDetails purchaseDetails;

    public final int orderStatus;

    public TDSOrderUpdateAction(WeakReference<Activity> activityReference, PurchaseDetails purchaseDetails, int orderStatus) {
        super(activityReference);
        this.purchaseDetails = purchaseDetails;
        this.orderStatus = orderStatus;
    }
}
