/*
 * Declares the payment REST endpoints as Skynet retrofit-style methods, each returning an
 * Observable of the parsed reply; PaymentService builds their bodies and query values.
 */
package com.xd.intl.payment.service;

import com.taptap.reactor.Observable;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;
import com.xd.intl.payment.entities.CheckPayParams;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.InlineWebPayOrderParams;
import com.xd.intl.payment.entities.InlineWebPayResultInfo;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.RefundDetailsWrapper;
import com.xd.intl.payment.entities.SubmitOrderParams;
import com.xd.intl.payment.entities.SubmitOrderResult;

import java.util.List;

public interface PaymentApi {
    @POST("/trade/v1/client/createOrder")
    Observable<CheckPayResult> createInternalOrder(@Body CheckPayParams checkPayParams);

    @POST("/callback/v1/client/pay/notify")
    Observable<SubmitOrderResult> uploadPayCertificate(@Body SubmitOrderParams submitOrderParams);

    /**
     * userId is appended to the query string, e.g. userId 42 gives
     * /order/v1/user/repayOrders?userId=42.
     */
    @GET("/order/v1/user/repayOrders")
    Observable<RefundDetailsWrapper> fetchRefundList(@Query("userId") String userId);

    /**
     * Posts to the same path as createInternalOrder, only with an InlineWebPayOrderParams body.
     */
    @POST("/trade/v1/client/createOrder")
    Observable<CheckPayResult> createInlineWebPayOrder(@Body InlineWebPayOrderParams inlineWebPayOrderParams);

    /**
     * web支付成功发送自家服务器查询订单结果
     */
    @GET("/order/v1/user/order")
    Observable<InlineWebPayResultInfo> queryOrderStatus(@Query("tradeNo") String tradeNo);

    /**
     * Both values go in the query string, e.g. skus "a" and region "US" give
     * /payment/product/v1/query/game/skus?skus=a&region=US.
     */
    @GET("/payment/product/v1/query/game/skus")
    Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(@Query("skus") String skus,
                                                             @Query("region") String region);
}
