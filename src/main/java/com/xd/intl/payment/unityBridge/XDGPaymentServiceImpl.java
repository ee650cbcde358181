/*
 * Implements the bridge service by forwarding each call to the static XDGPayment API and turning
 * its asynchronous XDGPaymentResult into a JSON string for BridgeCallback.onResult. Query calls
 * reply with a map holding the data list, plus an error object when the result code is non-zero.
 * Purchase calls reply with either order info echoing the inputs or an error object. Refund checks
 * always reply with code and msg, adding a data list on success, while payWithWeb serializes the
 * result object as is. restorePurchase chains two calls: it first reads the owned purchases to
 * find one with the same token, then restores with it.
 */
package com.xd.intl.payment.unityBridge;

import android.text.TextUtils;
import android.util.Log;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.XDGPayment;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.TDSGlobalSkuDetails;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XDGPaymentServiceImpl implements XDGPaymentService {
    /**
     * The tag comes from the interface, so log lines read XDGPaymentService rather than the Impl
     * class name.
     */
    private static final String TAG = XDGPaymentService.class.getSimpleName();

    @Override
    public void queryWithProductIds(String[] productIds, final BridgeCallback callback) {
        Log.i(TAG, "queryWithProductIds");
        // Arrays.asList wraps the array, so a null productIds throws before any payment call is
        // made. The list goes under products even on failure, when it may be null; error is added
        // only for a non-zero code.
        XDGPayment.queryWithProductIds(Arrays.asList(productIds), new XDGPaymentCallback<List<TDSGlobalSkuDetails>>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, List<TDSGlobalSkuDetails> data) {
                Map<String, Object> map = new HashMap<>();
                map.put("products", data);
                if (result.code != 0) {
                    Map<String, Object> err = new HashMap<>();
                    err.put("code", result.code);
                    err.put("error_msg", result.debugMessage);
                    map.put("error", err);
                }
                callback.onResult(BridgeJsonHelper.object2JsonString(map));
            }
        });
    }

    @Override
    public void queryRestoredPurchases(final BridgeCallback callback) {
        Log.i(TAG, "queryRestoredPurchases");
        XDGPayment.queryRestoredPurchases(
                new XDGPaymentCallback<List<XDGTransactionInfo>>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, List<XDGTransactionInfo> data) {
                        Map<String, Object> map = new HashMap<>();
                        // Example: code 0 gives just {transactions:[...]}, while a non-zero code
                        // also adds error holding code and error_msg.
                        map.put("transactions", data);
                        if (result.code != 0) {
                            Map<String, Object> err = new HashMap<>();
                            err.put("code", result.code);
                            err.put("error_msg", result.debugMessage);
                            map.put("error", err);
                        }
                        callback.onResult(BridgeJsonHelper.object2JsonString(map));
                    }
                }
        );
    }

    @Override
    public void restorePurchase(final String purchaseToken, final String productId, final String orderId, final String roleId,
                                final String serverId,
                                final String ext, final BridgeCallback callback) {

        Log.i(TAG, "restorePurchase:" + purchaseToken + " productId:"
                + productId + " role:" + roleId + " serverId:" + serverId + " ext:" + ext);

        // transactionInfo is the fallback, built only from the bridge arguments, with a nested
        // PurchaseDetails carrying the same token and product id.
        final XDGTransactionInfo transactionInfo = new XDGTransactionInfo();
        transactionInfo.purchaseToken = purchaseToken;
        transactionInfo.productId = productId;
        transactionInfo.orderId = orderId;

        PurchaseDetails purchaseDetails = new PurchaseDetails();
        purchaseDetails.purchaseToken = purchaseToken;
        purchaseDetails.productId = productId;

        transactionInfo.replenishmentOrderPurchaseDetails = purchaseDetails;
        // The owned purchase with this token carries the Google purchase, so the restore consumes it.
        XDGPayment.queryRestoredPurchases(new XDGPaymentCallback<List<XDGTransactionInfo>>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult owned, List<XDGTransactionInfo> transactions) {
                XDGTransactionInfo info = transactionInfo;
                // The null check in the loop condition lets a failed or empty query fall through
                // to the fallback. Only the list is consulted, not the owned result code. There is
                // no break, so if several owned purchases share the token, the last one wins.
                for (int i = 0; transactions != null && i < transactions.size(); i++) {
                    if (TextUtils.equals(purchaseToken, transactions.get(i).purchaseToken)) {
                        info = transactions.get(i);
                    }
                }
                // The bridge reply is built from the caller's own arguments plus the result code;
                // the returned data is ignored.
                XDGPayment.restorePurchase(info, orderId, productId, roleId, serverId, ext, new XDGPaymentCallback<Object>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, Object data) {
                        callback.onResult(handlerOrderInfoToBridge(orderId, productId, roleId, serverId, ext, result.code, result.debugMessage));
                    }
                });
            }
        });
    }

    @Override
    public void payWithProduct(final String orderId, final String productId, final String roleId, final String serverId,
                               final String ext, final BridgeCallback callback) {
        Log.i(TAG, "payWithProduct:" + orderId + " productId:"
                + productId + " role:" + roleId + " serverId:" + serverId + " ext:" + ext);
        XDGPayment.payWithProduct(orderId, productId, roleId, serverId, ext,
                new XDGPaymentCallback<Object>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, Object data) {
                        callback.onResult(handlerOrderInfoToBridge(orderId, productId, roleId, serverId, ext, result.code, result.debugMessage));
                    }
                });
    }

    @Override
    public void payWithWeb(final String orderId, final String productId, final String productName, final double payAmount,
                           final String roleId, final String serverId,
                           final String extras, final BridgeCallback callback) {
        Log.i(TAG, "payWithWeb:" + serverId + " role:" + roleId);
        XDGPayment.payWithWeb(orderId, productId, productName, payAmount,
                roleId, serverId, extras,
                new XDGPaymentCallback<Object>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, Object data) {
                        // Unlike payWithProduct, the whole XDGPaymentResult is serialized, so the
                        // caller gets its fields directly rather than an orderInfo or error
                        // wrapper.
                        callback.onResult(BridgeJsonHelper.object2JsonString(result));
                    }
                });
    }


    @Override
    public void queryProductList(String[] productIds, final BridgeCallback callback) {
        // Same products/error shape as queryWithProductIds, but with ProductSkuInfo entries and no
        // log line.
        XDGPayment.queryProductList(Arrays.asList(productIds),
                new XDGPaymentCallback<List<ProductSkuInfo>>() {
                    @Override
                    public void onPaymentCallback(XDGPaymentResult result, List<ProductSkuInfo> data) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("products", data);

                        if (result.code != 0) {
                            Map<String, Object> err = new HashMap<>();
                            err.put("code", result.code);
                            err.put("error_msg", result.debugMessage);
                            map.put("error", err);
                        }
                        callback.onResult(BridgeJsonHelper.object2JsonString(map));
                    }
                });
    }

    @Override
    public void checkRefundStatus(final BridgeCallback callback) {
        XDGPayment.checkRefundStatus(new XDGPaymentCallback<java.lang.Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, java.lang.Object data) {
                // Both refund variants go through convertRefundCheckResultToBridge, so their JSON
                // shapes are identical.
                callback.onResult(convertRefundCheckResultToBridge(result, data));
            }
        });
    }

    @Override
    public void checkRefundStatusWithUI(final BridgeCallback callback) {
        XDGPayment.checkRefundStatusWithUI(new XDGPaymentCallback<java.lang.Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, java.lang.Object data) {
                callback.onResult(convertRefundCheckResultToBridge(result, data));
            }
        });
    }

    /**
     * Only code 0 counts as success. Example: code 0 with orderId o1 gives {orderInfo:{orderId:o1,
     * productId, roleId, serverId, ext}}, while code 7 with message m gives {error:{code:7,
     * error_msg:m}} and drops every order field.
     */
    private String handlerOrderInfoToBridge(String orderId, String productId, String roleId, String serverId,
                                            String ext, int code, String debugMessage) {
        Map<String, Object> map = new HashMap<>();
        if (code == 0) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("orderId", orderId);
            info.put("productId", productId);
            info.put("roleId", roleId);
            info.put("serverId", serverId);
            info.put("ext", ext);
            map.put("orderInfo", info);
        } else {
            Map<String, Object> err = new HashMap<>();
            err.put("code", code);
            err.put("error_msg", debugMessage);
            map.put("error", err);

        }

        return BridgeJsonHelper.object2JsonString(map);
    }

    private String convertRefundCheckResultToBridge(XDGPaymentResult result, Object data) {
        Map<String, Object> map = new HashMap<>();
        // code and msg are written for every outcome, so unlike the other replies a failure has no
        // nested error object.
        map.put("code", result.code);
        map.put("msg", result.debugMessage);
        // data is added only on success with a List; a success whose data is null or not a List
        // yields just code and msg. The cast is unchecked, so element types are not verified here.
        if (result.code == 0 && data instanceof List) {
            Map<String, Object> dataMap = new HashMap<>();
            try {
                dataMap.put("list", (List<XDGTransactionInfo>) data);
            } catch (Exception e) {
                TDSLogger.e(e.getMessage());
            }

            map.put("data", dataMap);
        }
        return BridgeJsonHelper.object2JsonString(map);
    }

}
