// Stand-in for the maker's TapPayment billing SDK: a product, as JSON gives it.
package com.tapsdk.payment.entities;

public class SkuDetails {
    public String productId;
}
