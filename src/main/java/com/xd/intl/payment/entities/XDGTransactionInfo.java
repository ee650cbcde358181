package com.xd.intl.payment.entities;

/**
 * A purchase the player can restore. It keeps the Google purchase it came from out of the
 * serialized form.
 */
public class XDGTransactionInfo {

    public String purchaseToken;

    public String productId;

    public String orderId;

    /**
     * Set by a caller that knows only the token and product of a purchase.
     */
    public PurchaseDetails replenishmentOrderPurchaseDetails;

    /**
     * transient keeps the Google purchase out of the serialized form. After a round trip it is
     * null and only the three copied fields remain.
     */
    private transient PurchaseDetails originPurchaseDetails;

    /**
     * An info made this way has null fields and no origin purchase.
     */
    public XDGTransactionInfo() {
    }

    public PurchaseDetails getOriginPurchaseDetails() {
        return originPurchaseDetails;
    }

    public static class Builder {

        private final PurchaseDetails purchaseDetails;

        public Builder(PurchaseDetails purchaseDetails) {
            this.purchaseDetails = purchaseDetails;
        }

        public XDGTransactionInfo build() {
            // purchaseDetails must not be null; its token, product id and order id are copied when
            // built.
            XDGTransactionInfo info = new XDGTransactionInfo();
            info.originPurchaseDetails = purchaseDetails;
            info.purchaseToken = purchaseDetails.purchaseToken;
            info.productId = purchaseDetails.productId;
            info.orderId = purchaseDetails.orderId;
            return info;
        }
    }
}
