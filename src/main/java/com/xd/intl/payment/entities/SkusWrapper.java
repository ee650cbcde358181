package com.xd.intl.payment.entities;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The products a details query found; the list may be null.
 */
public class SkusWrapper {

    public final List<SkuDetails> skuDetailsList;

    /**
     * Stores the list as given, null included.
     */
    public SkusWrapper(List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }
}
