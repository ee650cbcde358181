/*
 * Serializable bundle of order fields for a payment request, all set by one constructor call.
 */
package com.xd.intl.payment.entities;

import java.io.Serializable;

public class CheckPayParams implements Serializable {

    public String appRoleId;

    public String appServerId;

    public int channelType;

    public String currency;

    public int orderType;

    public String outTradeNo;

    /**
     * The 0 default is always overwritten, since the only constructor assigns paymentType.
     */
    public int paymentType = 0;

    public String productId;

    public String remark;

    public String userId;

    public String refundTradeNo;

    public String eventSessionId;

    /**
     * The currencyType argument is stored in currency; every other argument goes to the field of
     * the same name, in field declaration order.
     */
    public CheckPayParams(String appRoleId, String appServerId, int channelType, String currencyType, int orderType, String outTradeNo, int paymentType, String productId, String remark, String userId, String refundTradeNo, String eventSessionId) {
        this.appRoleId = appRoleId;
        this.appServerId = appServerId;
        this.channelType = channelType;
        this.currency = currencyType;
        this.orderType = orderType;
        this.outTradeNo = outTradeNo;
        this.paymentType = paymentType;
        this.productId = productId;
        this.remark = remark;
        this.userId = userId;
        this.refundTradeNo = refundTradeNo;
        this.eventSessionId = eventSessionId;
    }
}
