/*
 * Groups the payment module's fixed ids and strings into nested holder classes; the refund adapter
 * compares PLATFORM and RepaymentStatus values against RefundDetails fields to choose card layouts
 * and to show the repay action.
 */
package com.xd.intl.payment.constant;

public class Constants {
    public static final String RETROFIT_NAME_OF_OSS = "xdg_oss_retrofit";
    public static class SkuType {
        public static final String TYPE_INAPP = "inapp";
        public static final String TYPE_SUBS = "subs";
    }

    /**
     * Holds two separate code sets whose values overlap, for example SUCCESS and
     * STATUS_WAITING_PAYMENT are both 2, so a status must be read against the set it came from.
     */
    public static class OrderStatus {

        //订单状态
        public static final int STATUS_SUCCESS = 0;       //支付成功
        public static final int STATUS_CREATED = 1;       //已创建
        public static final int STATUS_WAITING_PAYMENT= 2;       //等待支付
        public static final int STATUS_FAILED = 3;        //支付失败
        public static final int STATUS_CANCELED = 4;      //取消支付


        // 订单成功
        public static int SUCCESS = 2;

        // 在支付流程中
        public static int PROCESSING = 0;

        // 订单完结
        public static int FINISH = 1;
    }

    /**
     * Values match RefundDetails.platform; the adapter tests only IOS, so ANDROID and WEB both
     * render as the Android card.
     */
    public static class PLATFORM {

        public static final int IOS = 1;
        public static final int ANDROID = 2;
        public static final int WEB = 3;
    }

    public static class PurchasePrepareStage {
        // 预支付开始
        public static int START = 0;

        // 预支付结束
        public static int END = 1;
    }

    public static class PayChannel {

        public static final String CHANNEL_GOOGLE_PLAY = "Google Play";
        public static final String CHANNEL_OFFICIAL = "Official";


    }

    public static class PayChannelType {

        public static final int CHANNEL_TYPE_GOOGLE_PAY = 2;

    }

    /**
     * OK is 0, the other outcomes are positive and failures are negative, with ERROR (-1) as the
     * general case.
     */
    public static class PaymentResponseCode {
        public static final int OK = 0;
        // 用户取消支付
        public static final int USER_CANCEL = 1;

        public static final int PURCHASE_PROCESSING = 2;

        public static final int PURCHASE_LOST = 3;

        public static final int PURCHASE_FATAL_ERROR = -4;

        public static final int NETWORK_ERROR = -2;

        public static final int ORDER_ERROR = -3;

        // 默认错误
        public static final int ERROR = -1;
    }

    /**
     * REFUND (1) is the only status for which the refund list shows a repay action.
     */
    public static class RepaymentStatus {
        // 补发退款
        public static final int REFUND = 1;

        public static final int SUPPLYING = 5;
    }

    public static class OrderType {

        //普通订单
        public static final int TYPE_NORMAL = 0;

        //补发单
        public static final int TYPE_REFUND = 1;

        //补货补发单
        public static final int TYPE_REPLENISHMENT_ORDER = 3;

        //普通订单的子类（正常的）
        public static final int SUB_TYPE_NORMAL = 0;

        //普通的子类（丢单）
        public static final int SUB_TYPE_LOST = 1;

    }

    /**
     * TYPE_APP matches the 0 default of paymentType in CheckPayParams.
     */
    public static class PaymentType {
        // 应用内购买
        public static final int TYPE_APP = 0;

        // 应用外购买
        public static final int TYPE_WEB = 1;


    }

    public static class API {
        public static final String OSS_WEB_SCHEME_BASE_URL = "https://website.xdcdn.net/";
    }

}
