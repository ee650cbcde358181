// Stand-in for the Adjust 4.x SDK's event (an attribution service): its token, order id and revenue.
package com.adjust.sdk;

public class AdjustEvent {

    public final String eventToken;
    public String orderId;
    public Double revenue;
    public String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return eventToken + (orderId == null ? "" : " order " + orderId)
                + (revenue == null ? "" : " " + revenue + " " + currency);
    }
}
