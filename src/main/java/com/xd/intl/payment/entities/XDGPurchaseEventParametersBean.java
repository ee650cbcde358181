/*
 * Holds one purchase's order id, product id, revenue, currency and quantity, set once in the
 * constructor and read back through getters.
 */
package com.xd.intl.payment.entities;

/**
 * What a successful purchase reports to the trackers.
 */
public class XDGPurchaseEventParametersBean {

    private final String orderID;
    private final String productID;
    private final double revenue;
    private final String currency;
    /**
     * The quantity is kept as a String, not a number, and is returned exactly as given.
     */
    private final String quantity;

    public XDGPurchaseEventParametersBean(String orderID, String productID, double revenue, String currency, String quantity) {
        this.orderID = orderID;
        this.productID = productID;
        this.revenue = revenue;
        this.currency = currency;
        this.quantity = quantity;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getProductID() {
        return productID;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getQuantity() {
        return quantity;
    }
}
