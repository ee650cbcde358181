// Stand-in for the maker's TapPayment billing SDK. Product queries answer with the asked ids;
// a purchase is never paid: it answers UNPAID (no billing service stands behind it).
package com.tapsdk.payment;

import android.app.Activity;

import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.exceptions.TapPaymentException;

import java.util.ArrayList;
import java.util.List;

public class TapPayment {
    public static final int UNPAID = 1;

    public static void queryProducts(List<String> productIds, ListCallback<SkuDetails> callback) {
        if (productIds.isEmpty()) {
            callback.onError(new TapPaymentException("no product ids"));
            return;
        }
        List<SkuDetails> products = new ArrayList<>();
        for (String productId : productIds) {
            SkuDetails details = new SkuDetails();
            details.productId = productId;
            products.add(details);
        }
        callback.onSuccess(products);
    }

    public static void launchBillingFlow(Activity activity, SkuDetails skuDetails, String roleId, String serverId, String extra, PurchaseCallback callback) {
        callback.onPurchaseUpdated(UNPAID, "unpaid: " + skuDetails.productId);
    }
}
