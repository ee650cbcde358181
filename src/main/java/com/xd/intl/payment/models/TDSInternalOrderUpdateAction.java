package com.xd.intl.payment.models;

import android.app.Activity;

import com.xd.intl.payment.entities.XDGOrderInfo;

import java.lang.ref.WeakReference;

/**
 * A retried order was uploaded; the repay list refreshes from it.
 */
public class TDSInternalOrderUpdateAction extends TDSPurchaseUpdateAction {

    public final XDGOrderInfo orderInfo;

    public TDSInternalOrderUpdateAction(WeakReference<Activity> activityReference, XDGOrderInfo orderInfo) {
        super(activityReference);
        this.orderInfo = orderInfo;
    }
}
