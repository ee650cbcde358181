/*
 * Takes a snapshot of an order's product, role, server, extension data and game order id, plus the
 * SDK trade number, which is the only field that can change later. Equality and hashing use all
 * six fields, nulls included. Changing the trade number of a bean held in a hash-based collection
 * leaves it stored under its old hash.
 */
package com.xd.intl.payment.entities;

import java.util.Objects;

/**
 * An order sent to Google Play whose purchase has not been uploaded yet; kept across restarts.
 */
public class IncompleteTransactionBean {

    private String productId;
    private String gameRoleId;
    private String gameServerId;
    private String gameExt;
    private String gameOrderId;
    private String xdTradeNo;

    /**
     * The order must not be null. Its field values are read once, here, so later reassignments on
     * the order do not reach the bean.
     */
    public IncompleteTransactionBean(XDGOrderInfo orderInfo) {
        this.productId = orderInfo.productId;
        this.gameRoleId = orderInfo.roleId;
        this.gameServerId = orderInfo.serverId;
        this.gameExt = orderInfo.ext;
        this.gameOrderId = orderInfo.gameOrderId;
        // The order's orderId is kept as the SDK trade number.
        this.xdTradeNo = orderInfo.orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getGameRoleId() {
        return gameRoleId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameExt() {
        return gameExt;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public String getXdTradeNo() {
        return xdTradeNo;
    }

    public void setXdTradeNo(String xdTradeNo) {
        this.xdTradeNo = xdTradeNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IncompleteTransactionBean that = (IncompleteTransactionBean) o;
        return Objects.equals(productId, that.productId) && Objects.equals(gameRoleId, that.gameRoleId) && Objects.equals(gameServerId, that.gameServerId) && Objects.equals(gameExt, that.gameExt) && Objects.equals(gameOrderId, that.gameOrderId) && Objects.equals(xdTradeNo, that.xdTradeNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, gameRoleId, gameServerId, gameExt, gameOrderId, xdTradeNo);
    }

    @Override
    public String toString() {
        // Prints every field, with a null shown as 'null' inside the quotes.
        return "IncompleteTransactionBean{" +
                "productId='" + productId + '\'' +
                ", gameRoleId='" + gameRoleId + '\'' +
                ", gameServerId='" + gameServerId + '\'' +
                ", gameExt='" + gameExt + '\'' +
                ", gameOrderId='" + gameOrderId + '\'' +
                ", xdTradeNo='" + xdTradeNo + '\'' +
                '}';
    }
}
