package com.xd.intl.payment.entities;

import java.io.Serializable;

/**
 * Response of the order status query; status is one of Constants.OrderStatus.STATUS_*.
 */
public class InlineWebPayResultInfo implements Serializable {

    public String tradeNo;

    /**
     * A primitive, so it is never null; left unset it reads as 0.
     */
    public int status;
}
