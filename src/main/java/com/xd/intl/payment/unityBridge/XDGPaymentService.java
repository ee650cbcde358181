/*
 * Declares the payment calls the bridge exposes under the service name XDGPaymentService, binding
 * each Java method to a bridge method name and each argument to a named parameter through
 * annotations. No call returns a value directly; each delivers its result later through the
 * BridgeCallback passed as its last argument.
 */
package com.xd.intl.payment.unityBridge;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

@BridgeService("XDGPaymentService")
public interface XDGPaymentService extends IBridgeService {
    /**
     * Looks up product details for the given ids; arrayClz marks String as the element type of the
     * productIds array.
     */
    @BridgeMethod(value = "queryWithProductIds")
    void queryWithProductIds(
            @BridgeParam(arrayClz = String.class, value = "productIds")
            String[] productIds, BridgeCallback callback);

    /**
     * Takes only a callback, which receives the purchases the payment layer reports as restorable.
     */
    @BridgeMethod("queryRestoredPurchases")
    void queryRestoredPurchases(BridgeCallback callback);

    /**
     * Restores one purchase found by its purchase token; the order, product, role, server and ext
     * values are echoed back in the reply on success.
     */
    @BridgeMethod(value = "restorePurchase")
    void restorePurchase(@BridgeParam(value = "purchaseToken") String purchaseToken,
                         @BridgeParam(value = "productId") String productId,
                         @BridgeParam(value = "orderId") String orderId,
                         @BridgeParam(value = "roleId") String roleId,
                         @BridgeParam(value = "serverId") String serverId,
                         @BridgeParam(value = "ext") String ext, BridgeCallback callback);

    /**
     * Same order fields as restorePurchase, minus the purchase token.
     */
    @BridgeMethod(value = "payWithProduct")
    void payWithProduct(@BridgeParam(value = "orderId") String orderId,
                        @BridgeParam(value = "productId") String productId,
                        @BridgeParam(value = "roleId") String roleId,
                        @BridgeParam(value = "serverId") String serverId,
                        @BridgeParam(value = "ext") String ext, BridgeCallback callback);

    /**
     * Unlike payWithProduct, this also takes a product name and a double payAmount, and uses
     * extras instead of ext.
     */
    @BridgeMethod(value = "payWithWeb")
    void payWithWeb(@BridgeParam(value = "orderId") String orderId,
                    @BridgeParam(value = "productId") String productId,
                    @BridgeParam(value = "productName") String productName,
                    @BridgeParam(value = "payAmount") double payAmount,
                    @BridgeParam(value = "roleId") String roleId,
                    @BridgeParam(value = "serverId") String serverId,
                    @BridgeParam(value = "extras") String extras, BridgeCallback callback);


    /**
     * Same productIds shape as queryWithProductIds, but the implementation reports a different
     * product type.
     */
    @BridgeMethod(value = "queryProductList")
    void queryProductList(@BridgeParam(arrayClz = String.class, value = "productIds") String[] productIds,
                          BridgeCallback callback);

    /**
     * Takes only a callback; checkRefundStatusWithUI below forwards to a separate payment entry
     * point but returns the same reply shape.
     */
    @BridgeMethod(value = "checkRefundStatus")
    void checkRefundStatus(BridgeCallback callback);

    @BridgeMethod(value = "checkRefundStatusWithUI")
    void checkRefundStatusWithUI(BridgeCallback callback);
}
