// Stand-in for Google Play Billing 4.x (not served): a product of the store's catalogue
// (set by PlayStore.addProduct).
package com.android.billingclient.api;

/**
 * Unlike Play Billing's JSON-parsing constructor, it takes each field directly and is built only
 * inside this package.
 */
public final class SkuDetails {
    private final String sku, type, price, priceCurrencyCode, title, description;
    private final long priceAmountMicros;

    SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getOriginalPrice() {
        return price;
    }

    public long getOriginalPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
