package com.xd.intl.payment;

import android.app.Activity;

import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.TDSGlobalSkuDetails;
import com.xd.intl.payment.entities.XDGTransactionInfo;

import java.util.List;

/**
 * Contract for the payment implementation. Each method reports its outcome only through the
 * callback, onSuccess or onError(code, message), rather than by returning a value.
 */
abstract class AbsPaymentLib {

    /**
     * The instance is fetched again on every call, so callers always get whatever
     * XDPaymentCore.getInstance() currently returns.
     */
    public static AbsPaymentLib getInstance() {
        return XDPaymentCore.getInstance();
    }

    /**
     * SDK 初始化
     */
    public abstract void init(Activity activity);

    /**
     * 通过官方渠道支付
     * @param orderId 游戏生成的订单号
     * @param productId 商品标识
     * @param roleId 角色ID
     * @param serverId 服务器ID
     * @param extra 扩展字段，字符串格式
     * @param callback 回调函数，成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void payWithProduct(String orderId, String productId, String roleId, String serverId, String extra,
                                        final XDGPaymentCallback<Object> callback);

    /**
     * 通过WEB渠道支付
     * @param orderId 游戏生成的订单号
     * @param productId 商品标识
     * @param productName 商品名称
     * @param productPrice 商品金额
     * @param roleId 角色ID
     * @param serverId 服务器ID
     * @param extras 扩展字段，字符串格式
     * @param callback 回调函数，成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void payWithWeb(String orderId, String productId, String productName, double productPrice, String roleId,
                                    String serverId, String extras, final XDGPaymentCallback<Object> callback);

    /**
     * 查询商品信息
     * @param productList 商品ID集合
     * @param callback 回调函数，成功：{@link XDGPaymentCallback#onSuccess(Object)}返回{@code List<TDSGlobalSkuDetails>}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void queryWithProductIds(List<String> productList, XDGPaymentCallback<List<TDSGlobalSkuDetails>> callback);

    /**
     * 查询已恢复购买的商品
     * @param callback 成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void queryRestoredPurchases(XDGPaymentCallback<List<XDGTransactionInfo>> callback);

    /**
     * 查询商品信息
     * @param callback  回调函数，成功：{@link XDGPaymentCallback#onSuccess(Object)} 返回{@code List<ProductSkuInfo>}；
     *                  失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void queryProductList(List<String> productList, XDGPaymentCallback<List<ProductSkuInfo>> callback);

    /**
     * 恢复付费项目
     * @param transactionInfo 交易信息
     * @param orderId 游戏生成的订单号
     * @param productId 商品标识
     * @param roleId 角色ID
     * @param serverId 服务器ID
     * @param extra 扩展字段，字符串格式
     * @param callback 回调函数，成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void restorePurchase(XDGTransactionInfo transactionInfo, String orderId, String productId, String roleId, String serverId,
                                         String extra, XDGPaymentCallback<Object> callback);

    /**
     * 查询订单退款信息
     * @param callback 成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void checkRefundStatus(XDGPaymentCallback<Object> callback);

    /**
     * 查询有退款信息的原始订单
     * @param callback 成功：{@link XDGPaymentCallback#onSuccess(Object)}；
     *                 失败：{@link XDGPaymentCallback#onError(int, String)}
     */
    public abstract void checkRefundStatusWithUI(XDGPaymentCallback<Object> callback);

}
