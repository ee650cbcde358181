/*
 * Adds region and subChannelCode to the CheckPayParams fields.
 */
package com.xd.intl.payment.entities;

import com.xd.intl.common.tracker.aliyun.PaymentLogger;

public class InlineWebPayOrderParams extends CheckPayParams {

    public String region;
    public String subChannelCode;

    /**
     * Takes no eventSessionId argument; it reads the current one from the PaymentLogger singleton
     * at construction. subChannelCode comes before region in the argument list.
     */
    public InlineWebPayOrderParams(String appRoleId, String appServerId, int channelType, String currency, int orderType, String outTradeNo, int paymentType, String productId, String remark, String userId, String refundTradeNo, String subChannelCode, String region) {
        super(appRoleId, appServerId, channelType, currency, orderType, outTradeNo, paymentType, productId, remark, userId, refundTradeNo, PaymentLogger.getInstance().getEvent_session_id());
        this.subChannelCode = subChannelCode;
        this.region = region;
    }
}
