/*
 * Plain holder for channel type, currency, SKU code, region and sub-channel code.
 */
package com.xd.intl.payment.entities;

public class InlineWebPayJsCallbackParams {

    public int channelType;

    public  String  currency;

    public  String  productSkuCode;

    public  String  region;

    public  String  subChannelCode;
}
