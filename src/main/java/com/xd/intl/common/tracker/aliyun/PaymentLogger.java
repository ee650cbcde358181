/*
 * Reports each step of an SDK purchase as a cloud log event through one shared instance.
 * paymentStart opens a flow: it draws a new session id and records the product id and platform,
 * which later events such as createOrder, callPaymentPage and paymentComplete copy into their
 * properties without taking them as arguments. The two trade numbers arrive through setters and
 * are read when the purchase token is received or the payment fails, while the token upload and
 * consume events take product and order ids as arguments instead. paymentFailed reports and then
 * clears the stored product and trade numbers.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.TDSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PaymentLogger {
    private static final String log_tag = "sdkcharge";
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile PaymentLogger INSTANCE;

    /**
     * Empty until the first paymentStart, so events before it carry an empty session id.
     */
    private String event_session_id = "";

    private final List<CloudLogProperties> propertiesList = new ArrayList<>();
    /**
     * Flow state shared between calls: set by paymentStart and the two setters, and cleared by
     * resetProcessValue.
     */
    private String paymentProcessProductId = "";
    private String paymentProcessTradeNo = "";
    private String paymentProcessBankTradeNo = "";
    /**
     * Set only by paymentStart and not cleared by resetProcessValue, so it carries into the next
     * flow until paymentStart sets it again; the default 0 selects the Google values in
     * generateCloudLogProperties.
     */
    private int paymentProcessPlatform = 0;
    private PaymentLogger(){
    }

    /**
     * Read at each event, so pick_country in createOrder and the order success and failure events
     * follows the session region once it is known or when it changes.
     */
    private String currentSelectedRegion(){
        // Looked up anew on each call; with no region info the country is sent as an empty string.
        XDGRegionInfo curSelectedRegionEntity = CurrentSessionDataManager.getInstance().getCurSessionRegionInfo();
        if(curSelectedRegionEntity != null){
            return curSelectedRegionEntity.countryCode;
        }else {
            return "";
        }
    }

    public static PaymentLogger getInstance(){
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if(INSTANCE == null){
            synchronized(PaymentLogger.class){
                if(INSTANCE == null){
                    INSTANCE = new PaymentLogger();
                }
            }
        }
        return INSTANCE;
    }

//    调用SDK支付，（不需要成功/失败）
//    productId - SKU ID
    public void paymentStart(String productId,int platform){
        // A new id per purchase, so events of an earlier purchase no longer share an id with this
        // one.
        event_session_id = UUID.randomUUID().toString();
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("loginStart call: " + event_session_id);
        }
        // Stored as given, without the null-to-empty replacement that the upload methods apply to
        // their product id.
        paymentProcessProductId = productId;
        paymentProcessPlatform = platform;
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        logEvent("sdkcharge_request",properties);
    }
//    创建订单（不需要成功/失败）
    public void createOrder(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        properties.set("pick_country", currentSelectedRegion());
        logEvent("sdkcharge_order_request",properties);
    }
//    创建订单失败
    public void orderCreateFailed(String status,String reasons){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        // Status and reason are passed as given, with no empty-string replacement.
        properties.set("status", status);
        properties.set("reason", reasons);
        properties.set("pick_country", currentSelectedRegion());
        logEvent("sdkcharge_order_create_fail",properties);
    }
//    创建订单成功
    public void orderCreateSuccess(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        properties.set("pick_country", currentSelectedRegion());
        logEvent("sdkcharge_order_create_success",properties);
    }

    /**
     * Web orders pass the country, type and channel explicitly instead of the session region;
     * pay_type and pay_channel here replace the "Google" values that generateCloudLogProperties
     * sets when the platform is 0.
     */
    public void logWebCreateOrder(String paymentType, String payChannel, String pickCountry){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        properties.set("pick_country", pickCountry == null ? "" : pickCountry);
        properties.set("pay_type", paymentType == null ? "" : paymentType);
        properties.set("pay_channel", payChannel == null ? "" : payChannel);
        logEvent("sdkcharge_order_request", properties);
    }

    public void logWebOrderCreateSuccess(String paymentType, String payChannel, String pickCountry){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        properties.set("pick_country", pickCountry == null ? "" : pickCountry);
        properties.set("pay_type", paymentType == null ? "" : paymentType);
        properties.set("pay_channel", payChannel == null ? "" : payChannel);
        logEvent("sdkcharge_order_create_success", properties);
    }
    public void logWebOrderCreateFailed(String paymentType, String payChannel, String pickCountry, String errorMsg){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        // An empty status is set so the web failure event carries the same keys as
        // orderCreateFailed.
        properties.set("status", "");
        properties.set("pick_country", pickCountry == null ? "" : pickCountry);
        properties.set("pay_type", paymentType == null ? "" : paymentType);
        properties.set("pay_channel", payChannel == null ? "" : payChannel);
        properties.set("reason", errorMsg == null ? "" : errorMsg);
        logEvent("sdkcharge_order_create_fail", properties);
    }

//    调起支付渠道成功
    public void callPaymentPage(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        logEvent("sdkcharge_ask_pay_period",properties);
    }

    public void clickWebPayBack(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        logEvent("sdkcharge_click_back",properties);
    }
//    SDK接收返回参数
    public void receivePurchaseToken(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        // Trade numbers come from the setters; the getters send an empty string if they were never
        // set or were set to null.
        properties.set("order_id", getPaymentProcessTradeNo());
        properties.set("payment_order_id", getPaymentProcessBankTradeNo());
        logEvent("sdkcharge_payment_issue",properties);
    }
//    SDK向服务器上传结果
//    productId - 商品ID
//    orderId - 订单id
//    googleOrderId - 谷歌订单id
    public void uploadPurchaseToken(String productId,String orderId,String googleOrderId){
        CloudLogProperties properties = generateCloudLogProperties();
        // Uses the argument, not the stored product id, so these events do not depend on
        // paymentStart having run.
        properties.set("product_id", productId == null ? "" : productId);
        properties.set("order_id", orderId == null ? "" : orderId);
        properties.set("payment_order_id", googleOrderId == null ? "" : googleOrderId);
        logEvent("sdkcharge_receipt_report",properties);
    }
//    SDK上传token成功
    public void uploadPurchaseTokenSuccess(String productId,String orderId, String googleOrderId){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", productId == null ? "" : productId);
        properties.set("order_id", orderId == null ? "" : orderId);
        properties.set("payment_order_id", googleOrderId == null ? "" : googleOrderId);
        logEvent("sdkcharge_payment_upload_success",properties);
    }
//    SDK上传token失败
    public void uploadPurchaseTokenFailed(String productId,String orderId,String googleOrderId,String status,String reason){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", productId == null ? "" : productId);
        properties.set("order_id", orderId == null ? "" : orderId);
        properties.set("payment_order_id", googleOrderId == null ? "" : googleOrderId);
        // Status and reason are sent as given, unlike the id fields above.
        properties.set("status", status);
        properties.set("reason", reason);
        logEvent("sdkcharge_payment_upload_fail",properties);
    }
//    消耗token成功
    public void consumePurchaseSuccess(String productId,String orderId,String googleOrderId){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", productId == null ? "" : productId);
        properties.set("order_id", orderId  == null ? "" : orderId);
        properties.set("payment_order_id", googleOrderId  == null ? "" : googleOrderId);
        logEvent("sdkcharge_payment_consume_success",properties);
    }
//    消耗token失败
    public void consumePurchaseFailed(String productId,String orderId,String googleOrderId,String reason){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", productId == null ? "" : productId);
        properties.set("order_id", orderId  == null ? "" : orderId);
        properties.set("payment_order_id", googleOrderId == null ? "" : googleOrderId);
        properties.set("reason", reason == null ? "" : reason);
        logEvent("sdkcharge_payment_consume_fail",properties);
    }
//    支付流程成功
    public void paymentComplete(){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        logEvent("sdkcharge_done",properties);
    }
//    支付失败，上报后清空当前支付流程的数据
    public void paymentFailed(String status,String reasons){
        CloudLogProperties properties = generateCloudLogProperties();
        properties.set("product_id", paymentProcessProductId);
        properties.set("order_id", getPaymentProcessTradeNo());
        properties.set("payment_order_id", getPaymentProcessBankTradeNo());
        properties.set("status",status);
        properties.set("reasons",reasons);
        logEvent("sdkcharge_fail",properties);
        // Runs after logEvent so the failure event still carries the product and trade numbers;
        // calling it first would send empty strings.
        resetProcessValue();
    }

    public void trackMismatchTransaction(String beanList){
        CloudLogProperties properties = generateCloudLogProperties();
        // The caller's string is logged whole under a single key, with no parsing.
        properties.set("beanList",beanList);
        logEvent("mismatch_transaction",properties);
    }

    /**
     * Returns an empty string if paymentStart has not been called yet.
     */
    public String getEvent_session_id() {
        return event_session_id;
    }

    /**
     * Null is accepted here; getPaymentProcessTradeNo turns it into an empty string when read.
     */
    public void setPaymentProcessTradeNo(String paymentProcessTradeNo) {
        this.paymentProcessTradeNo = paymentProcessTradeNo;
    }

    public void setPaymentProcessBankTradeNo(String paymentProcessBankTradeNo) {
        this.paymentProcessBankTradeNo = paymentProcessBankTradeNo;
    }

    private String getPaymentProcessTradeNo() {
        return paymentProcessTradeNo == null ? "" : paymentProcessTradeNo;
    }
    private  String getPaymentProcessBankTradeNo(){
        return paymentProcessBankTradeNo == null ? "" : paymentProcessBankTradeNo;
    }

    /**
     * Leaves the platform and session id unchanged, so events after a failure keep both until the
     * next paymentStart.
     */
    private void resetProcessValue(){
        paymentProcessProductId = "";
        paymentProcessTradeNo = "";
        paymentProcessBankTradeNo = "";
    }


    private void logEvent(String eventName, CloudLogProperties cloudLogProperties){
        // The id joins session, event name and current milliseconds, e.g. session "s1", event
        // "sdkcharge_done" and time 1000 give "s1sdkcharge_done1000".
        cloudLogProperties.set(CloudLogProperties.LOG_ID, event_session_id + eventName + System.currentTimeMillis());
        cloudLogProperties.set(CloudLogProperties.NAME, eventName);
        CloudLogHelper.logEvent(cloudLogProperties);
        TDSLogger.i("send log event : " + eventName);
    }

    private CloudLogProperties generateCloudLogProperties(){
        // A new set per event, so fields added for one event never reach another; callers add
        // their own fields after this returns, so any they set replace the defaults here.
        CloudLogProperties cloudLogProperties = new CloudLogProperties();
        cloudLogProperties.set(CloudLogProperties.TAG, log_tag);
        cloudLogProperties.set("event_session_id", event_session_id);
        // platform 0 is Google Play, anything else is web payment
        cloudLogProperties.set("pay_platform", paymentProcessPlatform == 0 ? "Google" : "Web");
        if(paymentProcessPlatform == 0){
            cloudLogProperties.set("pay_type", "Google");
            cloudLogProperties.set("pay_channel", "Google");
        }
        return cloudLogProperties;
    }
}
