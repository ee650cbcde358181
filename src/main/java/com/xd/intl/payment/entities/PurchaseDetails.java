package com.xd.intl.payment.entities;

import com.android.billingclient.api.Purchase;

/**
 * Represents a structured model for a purchase made for an in-app item.
 */
public class PurchaseDetails {

    /**
     * A unique order identifier for the transaction.
     */
    public String orderId ;

    /**
     * The application package from which the purchase originated.
     */
    public String packageName;

    /**
     * The product id of the purchased SKU.
     */
    public String productId;

    /**
     * The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970).
     */
    public long purchaseTime;

    /**
     * A developer-specified string that contains supplemental information about an order.
     */
    public String developerPayload;

    /**
     * The purchase state of the order.
     */
    public int purchaseState;

    /**
     * A token that uniquely identifies a purchase for a given product and user pair.
     */
    public String purchaseToken;

    /**
     * A boolean indiciating whether this purchase has been acknowledged.
     */
    public boolean isAcknowledged;

    /**
     * A boolean indicating whether the subscription should automatically renew when it's close to expiring.
     */
    public boolean isAutoRenewing;

    /**
     * The source Billing purchase, kept for later calls that need the original object.
     */
    public Purchase originPurchase;

    /**
     * Leaves every field at its default; use the Builder to fill from a Purchase.
     */
    public PurchaseDetails() {
    }

    public PurchaseDetails(Builder builder) {
        this.orderId = builder.orderId;
        this.packageName = builder.packageName;
        this.productId = builder.productId;
        this.purchaseTime = builder.purchaseTime;
        this.purchaseToken = builder.purchaseToken;
        this.purchaseState = builder.purchaseState;
        this.developerPayload = builder.developerPayload;
        this.isAcknowledged = builder.isAcknowledged;
        this.isAutoRenewing = builder.isAutoRenewing;
        this.originPurchase = builder.originPurchase;
    }

    /**
     * PurchaseDetails builder
     */
    public static class Builder {

        private String orderId;
        private String packageName;
        private String productId;
        private long purchaseTime;
        private String developerPayload;
        private int purchaseState;
        private String purchaseToken;
        private boolean isAcknowledged;
        private boolean isAutoRenewing;
        private Purchase originPurchase;

        /**
         * Copies every field from the Billing purchase. Only the first SKU is kept, so a multi-SKU
         * purchase loses the rest, and an empty SKU list throws.
         */
        public Builder(Purchase originPurchase) {
            this.orderId = originPurchase.getOrderId();
            this.packageName = originPurchase.getPackageName();
            this.productId = originPurchase.getSkus().get(0);
            this.purchaseTime = originPurchase.getPurchaseTime();
            this.purchaseToken = originPurchase.getPurchaseToken();
            this.purchaseState = originPurchase.getPurchaseState();
            this.developerPayload = originPurchase.getDeveloperPayload();
            this.isAcknowledged = originPurchase.isAcknowledged();
            this.isAutoRenewing = originPurchase.isAutoRenewing();
            this.originPurchase = originPurchase;
        }

        public PurchaseDetails build() {
            return new PurchaseDetails(this);
        }

    }
}
