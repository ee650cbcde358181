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

/**
 * Thin wrapper that packs caller arguments into request entities and forwards them to the
 * PaymentApi client; it adds no validation, retries or threading of its own.
 */
public class PaymentService {
    final PaymentApi api;


    /**
     * The name selects which registered Skynet service config (base URL and client) backs the
     * PaymentApi proxy, so the same interface can point at different hosts.
     */
    public PaymentService(String skynetApiName) {
        api = Skynet.getService(skynetApiName, PaymentApi.class);
    }

    public Observable<CheckPayResult> createInternalOrder(
            String productId,
            String currencyType,
            int paymentChannel,
            String paymentProvider,
            int paymentSource,
            String orderSource,
            int productCount,
            String userId,
            String gameToken,
            String productDesc,
            String extra,
            String gameOrderId
    ) {
        // Argument order here must match the CheckPayParams constructor exactly; several
        // neighbours share a type, so a swap still compiles but sends wrong fields.
        CheckPayParams checkPayParams = new CheckPayParams(
                productId,
                currencyType,
                paymentChannel,
                paymentProvider,
                paymentSource,
                orderSource,
                productCount,
                userId,
                gameToken,
                productDesc,
                extra,
                gameOrderId
        );
        return api.createInternalOrder(checkPayParams);
    }

    public Observable<SubmitOrderResult> uploadPayCertificate(
            int viewId,
            String orderId,
            int paymentChannel,
            String paymentProvider,
            String currencyType,
            String gameToken,
            String productId,
            int paymentSource,
            String orderSource,
            String userId,
            String gameOrderId
    ) {
        // Same rule as above: the order differs from createInternalOrder (viewId and orderId
        // first, no count, description or extra), so copy with care.
        SubmitOrderParams submitOrderParams = new SubmitOrderParams(
                viewId,
                orderId,
                paymentChannel,
                paymentProvider,
                currencyType,
                gameToken,
                productId,
                paymentSource,
                orderSource,
                userId,
                gameOrderId
        );
        return api.uploadPayCertificate(submitOrderParams);
    }

    public Observable<RefundDetailsWrapper> fetchRefundList() {
        // Reads the current user at call time; this throws if no user is logged in, before any
        // request is sent.
        return api.fetchRefundList(GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
    }

    /**
     * web支付请求后台创建订单
     */
    public Observable<CheckPayResult> createInlinePayOrder(String productId,
                                                           String currencyType,
                                                           int paymentChannel,
                                                           String paymentProvider,
                                                           int paymentSource,
                                                           String orderSource,
                                                           int productCount,
                                                           String userId,
                                                           String gameToken,
                                                           String productDesc,
                                                           String extra,
                                                           String gameOrderId) {
        // The eleventh argument is always passed as null; every other value keeps the same order
        // as createInternalOrder.
        InlineWebPayOrderParams inlineWebPayOrderParams = new InlineWebPayOrderParams(
                productId,
                currencyType,
                paymentChannel,
                paymentProvider,
                paymentSource,
                orderSource,
                productCount,
                userId,
                gameToken,
                productDesc,
                null,
                extra,
                gameOrderId);
        // Goes to the same createOrder endpoint as createInternalOrder, but with the web-pay
        // parameter shape.
        return api.createInlineWebPayOrder(inlineWebPayOrderParams);
    }

    /**
     * web支付成功发送自家服务器查询订单结果
     */
    public Observable<InlineWebPayResultInfo> queryOrderStatus(String tradeNo) {
        return api.queryOrderStatus(tradeNo);
    }

    public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(String skus, String region) {
        return api.queryGameProductSkuInfo(skus, region);
    }
}
