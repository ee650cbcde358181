package com.xd.intl.payment.entities;

import java.io.Serializable;

/**
 * Request body of the purchase token upload. receipt is the Google purchase token, tradeNo the
 * SDK's order and channelTradeNo the Google order id (empty for a promo code).
 */
public class SubmitOrderParams implements Serializable {

    public int channelType;

    public String outTradeNo;

    public int paymentType;

    public String productId;

    public String receipt;

    public String tradeNo;

    public String channelTradeNo;

    public int orderType;

    public String appServerId;

    public String appRoleId;

    public String remark;

    /**
     * The arguments follow the field order. productId, receipt, tradeNo and channelTradeNo are
     * adjacent Strings, so two of them swapped still compile.
     */
    public SubmitOrderParams(int channelType, String outTradeNo, int paymentType, String productId, String receipt, String tradeNo, String channelTradeNo, int orderType, String appServerId, String appRoleId, String remark) {
        this.channelType = channelType;
        this.outTradeNo = outTradeNo;
        this.paymentType = paymentType;
        this.productId = productId;
        this.receipt = receipt;
        this.tradeNo = tradeNo;
        this.channelTradeNo = channelTradeNo;
        this.orderType = orderType;
        this.appServerId = appServerId;
        this.appRoleId = appRoleId;
        this.remark = remark;
    }
}
