package com.xd.intl.payment.models;

import com.xd.intl.payment.entities.RefundDetails;

/**
 * The user asked to repay a refunded order of the repay list.
 */
public class RepayAction {

    public final RefundDetails refundDetails;

    public RepayAction(RefundDetails refundDetails) {
        this.refundDetails = refundDetails;
    }
}
