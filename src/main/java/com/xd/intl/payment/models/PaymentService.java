/*
 * Wraps the payment backend for the SDK. Each public method packs its arguments into a request
 * object or query values and hands them to one PaymentApi call. It returns that call's Observable
 * unchanged, so the caller picks threads and subscribes. The only shared state is the PaymentApi
 * built once in the constructor. fetchRefundList also reads the current user from the global user
 * store instead of taking an id. Order creation comes in two forms, internal and inline web, and
 * they use different parameter classes.
 */
package com.xd.intl.payment.models;

import com.taptap.reactor.Observable;
import com.taptap.skynet.Skynet;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.payment.entities.CheckPayParams;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.InlineWebPayOrderParams;
import com.xd.intl.payment.entities.InlineWebPayResultInfo;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.RefundDetailsWrapper;
import com.xd.intl.payment.entities.SubmitOrderParams;
import com.xd.intl.payment.entities.SubmitOrderResult;
import com.xd.intl.payment.service.PaymentApi;

import java.util.List;

public class PaymentService {
    /**
     * Service proxy for the PaymentApi endpoints; every method here goes through it, and none of
     * them replaces it.
     */
    final PaymentApi api;


    /**
     * The name is handed to Skynet.getService to pick the registered client that serves
     * PaymentApi.
     */
    public PaymentService(String skynetApiName) {
        api = Skynet.getService(skynetApiName, PaymentApi.class);
    }

    public Observable<CheckPayResult> createInternalOrder(
            String appRoleId,
            String appServerId,
            int channelType,
            String currency,
            int orderType,
            String outTradeNo,
            int paymentType,
            String productId,
            String remark,
            String userId,
            String refundTradeNo,
            String eventSessionId
    ) {
        // CheckPayParams is built positionally, so this argument order must match its constructor
        // exactly. Swapping two String arguments, such as appRoleId and appServerId, still
        // compiles but sends the wrong values.
        CheckPayParams checkPayParams = new CheckPayParams(
                appRoleId,
                appServerId,
                channelType,
                currency,
                orderType,
                outTradeNo,
                paymentType,
                productId,
                remark,
                userId,
                refundTradeNo,
                eventSessionId
        );
        return api.createInternalOrder(checkPayParams);
    }

    public Observable<SubmitOrderResult> uploadPayCertificate(
            int channelType,
            String outTradeNo,
            int paymentType,
            String productId,
            String receipt,
            String tradeNo,
            String channelTradeNo,
            int orderType,
            String appServerId,
            String appRoleId,
            String remark
    ) {
        // Same rule as above: the order differs from createInternalOrder (channelType and
        // outTradeNo first, server before role), so copy with care.
        SubmitOrderParams submitOrderParams = new SubmitOrderParams(
                channelType,
                outTradeNo,
                paymentType,
                productId,
                receipt,
                tradeNo,
                channelTradeNo,
                orderType,
                appServerId,
                appRoleId,
                remark
        );
        return api.uploadPayCertificate(submitOrderParams);
    }

    public Observable<RefundDetailsWrapper> fetchRefundList() {
        // Calls getId() directly on the current user with no null check, so a user must be set in
        // the global store before this is called.
        return api.fetchRefundList(GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
    }

    /**
     * web支付请求后台创建订单
     */
    public Observable<CheckPayResult> createInlinePayOrder(String appRoleId,
                                                           String appServerId,
                                                           int channelType,
                                                           String currency,
                                                           int orderType,
                                                           String outTradeNo,
                                                           int paymentType,
                                                           String productId,
                                                           String remark,
                                                           String userId,
                                                           String subChannelCode,
                                                           String region) {
        // The null fills the eleventh constructor slot, between userId and subChannelCode, for
        // which this method takes no argument. The body is posted to the same createOrder path
        // that createInternalOrder uses.
        InlineWebPayOrderParams inlineWebPayOrderParams = new InlineWebPayOrderParams(
                appRoleId,
                appServerId,
                channelType,
                currency,
                orderType,
                outTradeNo,
                paymentType,
                productId,
                remark,
                userId,
                null,
                subChannelCode,
                region);
        return api.createInlineWebPayOrder(inlineWebPayOrderParams);
    }

    /**
     * web支付成功发送自家服务器查询订单结果
     */
    public Observable<InlineWebPayResultInfo> queryOrderStatus(String tradeNo) {
        return api.queryOrderStatus(tradeNo);
    }

    /**
     * skus is sent as a single query value, and the reply is parsed as a list of ProductSkuInfo.
     */
    public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(String skus, String region) {
        return api.queryGameProductSkuInfo(skus, region);
    }
}
