package com.xd.intl.payment.entities;

/**
 * An order whose purchase token upload failed, kept with its purchase for the retry.
 */
public class LegacyOrder {

    public final XDGOrderInfo orderInfo;

    public final PurchaseDetails purchaseDetails;

    /**
     * Keeps the order and its purchase together, so a retry sends the same token for the same
     * order.
     */
    public LegacyOrder(XDGOrderInfo orderInfo, PurchaseDetails purchaseDetails) {
        this.orderInfo = orderInfo;
        this.purchaseDetails = purchaseDetails;
    }
}
