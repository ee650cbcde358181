package com.xd.intl.payment.entities;

import java.util.List;
import java.util.Map;

/**
 * The user's refunded orders (the repay list response) and the Google Play prices of their
 * products by product id.
 */
public class RefundDetailsWrapper {

    public List<RefundDetails> refundDetailsList;

    /**
     * Keyed by product id; a lookup for a product that is not in the map returns null.
     */
    public Map<String, String> skuPriceMap;

    /**
     * Leaves both fields null.
     */
    public RefundDetailsWrapper() {
    }

    public RefundDetailsWrapper(List<RefundDetails> refundDetailsList, Map<String, String> skuPriceMap) {
        this.refundDetailsList = refundDetailsList;
        this.skuPriceMap = skuPriceMap;
    }
}
