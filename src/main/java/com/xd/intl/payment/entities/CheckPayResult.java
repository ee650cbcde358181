/*
 * Serializable holder for the tradeNo, outTradNo and payUrl strings.
 */
package com.xd.intl.payment.entities;

import java.io.Serializable;

public class CheckPayResult implements Serializable {

    public String tradeNo;

    public String outTradNo;

    public String payUrl;
}
