/*
 * Copies nine values from a SkuDetails, through the Builder, into public fields, so the result
 * holds plain values. Amounts in micros are the price times one million; for example, 0.99 becomes
 * 990000.
 */
package com.xd.intl.payment.entities;

import com.android.billingclient.api.SkuDetails;

/**
 * A Google Play product as the game sees it: a plain copy of the SkuDetails values.
 */
public class TDSGlobalSkuDetails {

    public String productId;
    public String type;
    public String price;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String originalPrice;
    public long originalPriceAmountMicros;
    public String title;
    public String description;

    /**
     * The copy is made once, at build time. A null SkuDetails makes build throw a
     * NullPointerException.
     */
    private TDSGlobalSkuDetails(Builder builder) {
        SkuDetails skuDetails = builder.skuDetails;
        productId = skuDetails.getSku();
        type = skuDetails.getType();
        price = skuDetails.getPrice();
        priceAmountMicros = skuDetails.getPriceAmountMicros();
        priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        originalPrice = skuDetails.getOriginalPrice();
        originalPriceAmountMicros = skuDetails.getOriginalPriceAmountMicros();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
    }

    public static class Builder {

        private final SkuDetails skuDetails;

        public Builder(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
        }

        public TDSGlobalSkuDetails build() {
            return new TDSGlobalSkuDetails(this);
        }
    }
}
