package com.xd.intl.payment;

import android.app.Activity;

import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.TDSGlobalSkuDetails;
import com.xd.intl.payment.entities.XDGTransactionInfo;

import java.util.List;

/**
 * 海外游戏支付 SDK
 */
public class XDGPayment {

    /**
     * SDK 初始化
     */
    public static void init(Activity activity) {
        // A pure pass-through to the instance, so this class holds no state of its own.
        AbsPaymentLib.getInstance().init(activity);
    }

    /**
     * 通过官方渠道支付
     * @param orderId 游戏自己生成的订单id
     * @param productId 商品id
     * @param roleId 角色id
     * @param serverId 服务器id
     * @param extra 扩展字段
     */
    public static void payWithProduct(String orderId, String productId, String roleId, String serverId, String extra,
                                      final XDGPaymentCallback<Object> callback){
        // No argument is checked here: null or empty ids and extra pass through unchanged, and the
        // implementation decides how to fail.
        AbsPaymentLib.getInstance().payWithProduct(orderId, productId, roleId, serverId, extra, callback);
    }

    /**
     * 通过web渠道支付
     * @param orderId 游戏自己生成的订单id
     * @param productId 商品id
     * @param productName 商品名称
     * @param productPrice 商品价格
     * @param roleId 角色id
     * @param serverId 服务器id
     * @param extras 扩展字段
     */
    public static void payWithWeb(String orderId, String productId, String productName, double productPrice,
                                  String roleId, String serverId, String extras, final XDGPaymentCallback<Object> callback) {
        // The price is a double and is forwarded as is, with no rounding here.
        AbsPaymentLib.getInstance().payWithWeb(orderId, productId, productName, productPrice, roleId, serverId, extras, callback);
    }

    /**
     * 查询商品价格等
     */
    public static void queryWithProductIds(List<String> productList, XDGPaymentCallback<List<TDSGlobalSkuDetails>> callback) {
        // The result arrives as List<TDSGlobalSkuDetails> through the callback. Compare
        // queryProductList, which yields ProductSkuInfo for the same kind of id list.
        AbsPaymentLib.getInstance().queryWithProductIds(productList, callback);
    }

    /**
     * 查询已恢复购买的商品
     */
    public static void queryRestoredPurchases(XDGPaymentCallback<List<XDGTransactionInfo>> callback) {
        // Takes no product filter, so whatever the implementation finds is returned.
        AbsPaymentLib.getInstance().queryRestoredPurchases(callback);
    }

    /**
     * 查询商品价格等数据
     */
    public static void queryProductList(List<String> productList, XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        // Same input as queryWithProductIds, but the callback receives ProductSkuInfo entries
        // instead.
        AbsPaymentLib.getInstance().queryProductList(productList, callback);
    }

    /**
     * 恢复购买的商品
     */
    public static void restorePurchase(XDGTransactionInfo transactionInfo, String orderId, String productId, String roleId, String serverId,
                                       String extra, XDGPaymentCallback<Object> callback) {
        // transactionInfo typically comes from queryRestoredPurchases, and the order fields bind
        // it to the game's own order.
        AbsPaymentLib.getInstance().restorePurchase(transactionInfo, orderId, productId, roleId, serverId, extra, callback);
    }

    /**
     * 查询订单退款信息
     */
    public static void checkRefundStatus(XDGPaymentCallback<Object> callback) {
        // Reports results through the callback only, without showing any UI;
        // checkRefundStatusWithUI is the variant with a screen.
        AbsPaymentLib.getInstance().checkRefundStatus(callback);
    }

    /**
     * 查询订单退款信息（带界面）
     */
    public static void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback) {
        // Same query as checkRefundStatus, but the implementation is also allowed to show its own
        // interface.
        AbsPaymentLib.getInstance().checkRefundStatusWithUI(callback);
    }
}
