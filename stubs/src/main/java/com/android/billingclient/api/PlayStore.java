// Stand-in for the Google Play store that stands behind the Billing stand-in (not served): its
// catalogue, the purchases the player owns and the outcome of the next purchase flow. Only a
// test's own call sets them; by default a purchase flow ends unpaid (USER_CANCELED).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    /** Owned (not yet consumed) purchases by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Every token the store issued, with its product; kept after a consume. */
    private static final Map<String, String> issued = new HashMap<>();
    private static final List<String> consumed = new ArrayList<>();
    private static int nextPurchaseResult = BillingClient.BillingResponseCode.USER_CANCELED;
    static String packageName = "";

    private PlayStore() {
    }

    public static synchronized void addProduct(String sku, String price, long priceAmountMicros, String currency, String title) {
        catalogue.put(sku, new SkuDetails(sku, BillingClient.SkuType.INAPP, price, priceAmountMicros, currency, title, title));
    }

    /** The next purchase flow ends with this code (OK pays it); later flows end unpaid again. */
    public static synchronized void setNextPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    /** Gives the player a purchased, unacknowledged product; an empty orderId is a promo code. */
    public static synchronized Purchase own(String sku, String orderId) {
        String token = "token-" + UUID.randomUUID();
        // Unacknowledged purchases are never refunded here, though Google Play refunds them after
        // three days.
        Purchase purchase = new Purchase(orderId, packageName, sku, token, System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, false);
        owned.put(token, purchase);
        issued.put(token, sku);
        return purchase;
    }

    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    public static synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    /** Whether the store issued this token for this product (what a verifying server asks). */
    public static synchronized boolean isIssued(String purchaseToken, String sku) {
        return sku != null && sku.equals(issued.get(purchaseToken));
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        issued.clear();
        consumed.clear();
        nextPurchaseResult = BillingClient.BillingResponseCode.USER_CANCELED;
    }

    static synchronized List<SkuDetails> details(List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                list.add(catalogue.get(sku));
            }
        }
        return list;
    }

    /** Runs a purchase flow: an owned product can't be bought again; else the set outcome, once. */
    static synchronized int purchase(String sku, List<Purchase> purchases) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkus().contains(sku)) {
                return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        int result = nextPurchaseResult;
        nextPurchaseResult = BillingClient.BillingResponseCode.USER_CANCELED;
        if (result == BillingClient.BillingResponseCode.OK) {
            purchases.add(own(sku, "GPA." + UUID.randomUUID()));
        }
        return result;
    }

    static synchronized int acknowledge(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.put(token, purchase.acknowledged());
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int consume(String token) {
        if (owned.remove(token) == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        consumed.add(token);
        return BillingClient.BillingResponseCode.OK;
    }
}
