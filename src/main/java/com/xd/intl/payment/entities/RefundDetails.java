/*
 * Value object for one refund entry, with field-wise equality, hashing and copying so entries
 * compare and duplicate by content rather than by identity.
 */
package com.xd.intl.payment.entities;

import java.util.Objects;

public class RefundDetails implements Cloneable {

    public String tradeNo;        // 游戏 sdk 订单号
    public String productId;              // 商品 id
    public String currency;         // 货币
    public String outTradeNo;        // 商户订单号
    public double refundAmount;          // 退款金额 货币的主单位
    /**
     * Compared with RepaymentStatus.REFUND by the refund list to decide whether the repay action
     * is shown.
     */
    public int supplyStatus;
    public int platform;                  // 1 ios,2 android,3 web
    public String channelType;          // channel_type: payon, apple, google
    public String price;                  // 订单价格


    /**
     * Compares all nine fields; refundAmount goes through Double.compare, so NaN equals NaN while
     * 0.0 and -0.0 differ. supplyStatus and platform are boxed by Objects.equals but still compare
     * by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RefundDetails that = (RefundDetails) o;
        return Double.compare(that.refundAmount, refundAmount) == 0 && Objects.equals(tradeNo, that.tradeNo) && Objects.equals(productId, that.productId) && Objects.equals(currency, that.currency) && Objects.equals(supplyStatus, that.supplyStatus) && Objects.equals(platform, that.platform) && Objects.equals(channelType, that.channelType) && Objects.equals(outTradeNo, that.outTradeNo) && Objects.equals(price, that.price);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal entries always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tradeNo, productId, currency, outTradeNo, refundAmount, supplyStatus, platform, channelType,price);
    }

    /**
     * Log labels differ from field names: tradeNo prints as orderId, refundAmount as amount,
     * supplyStatus as status and channelType as paymentType.
     */
    @Override
    public String toString() {
        return "RefundDetails{" +
                "orderId='" + tradeNo + '\'' +
                ", productId='" + productId + '\'' +
                ", currency='" + currency + '\'' +
                ", outTradeNo='" + outTradeNo + '\'' +
                ", amount=" + refundAmount +
                ", status='" + supplyStatus + '\'' +
                ", platform='" + platform + '\'' +
                ", paymentType='" + channelType + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

    /**
     * Builds a new instance and copies each field instead of calling super.clone, so no
     * CloneNotSupportedException can arise and the copy equals the source.
     */
    @Override
    public RefundDetails clone() {
        RefundDetails refundDetails = new RefundDetails();
        refundDetails.tradeNo = this.tradeNo;
        refundDetails.productId = this.productId;
        refundDetails.currency = this.currency;
        refundDetails.outTradeNo = this.outTradeNo;
        refundDetails.refundAmount = this.refundAmount;
        refundDetails.supplyStatus = this.supplyStatus;
        refundDetails.platform = this.platform;
        refundDetails.channelType = this.channelType;
        refundDetails.price = this.price;
        return refundDetails;
    }
}
