/*
 * Plain string fields for one product SKU: description, name, cost and sale prices, currency,
 * codes and region.
 */
package com.xd.intl.payment.entities;

public class ProductSkuInfo {

    public String desc;
    public String productSkuName;
    public String costPrice;
    public String salePrice;
    public String currency;
    public String productSkuCode;
    public String channelSkuCode;
    public String region;
}
