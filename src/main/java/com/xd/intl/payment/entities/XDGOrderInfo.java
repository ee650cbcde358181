/*
 * Serializable order handle whose public fields are set by one constructor and copied through
 * clone.
 */
package com.xd.intl.payment.entities;

import java.io.Serializable;

/**
 * Order handle passed between calls. RefundListAdapter.removeItem matches its orderId against
 * RefundDetails.tradeNo.
 */
public class XDGOrderInfo implements Cloneable, Serializable {

    /**
     * Arguments map one to one onto the fields declared below, in the same order.
     */
    public XDGOrderInfo(String orderId, String productId, String roleId, String serverId, String ext, int orderType, int subOrderType, String gameOrderId, boolean promotion) {
        this.orderId = orderId;
        this.productId = productId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.ext = ext;
        this.orderType = orderType;
        this.subOrderType = subOrderType;
        this.gameOrderId = gameOrderId;
        this.promotion = promotion;
    }

    public String orderId;

    public String productId;

    public String roleId;

    public String serverId;

    public String ext;

    public int orderType;

    public int subOrderType;

    public String gameOrderId;

    public boolean promotion;

    /**
     * Rebuilds the object through the constructor, so the copy has the same field values; the
     * return type is Object, so callers cast to XDGOrderInfo.
     */
    @Override
    public Object clone() {
        return new XDGOrderInfo(this.orderId, this.productId, this.roleId, this.serverId, this.ext, this.orderType, this.subOrderType, this.gameOrderId, this.promotion);
    }
}
