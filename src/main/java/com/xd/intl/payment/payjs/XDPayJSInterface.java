package com.xd.intl.payment.payjs;

/**
 * What the web pay page may call on the page's "XDWebInterface" object to report its order steps;
 * the implementations mark each method @JavascriptInterface.
 */
public interface XDPayJSInterface {

    void logCreateOrder(String orderId, String productId, String price);

    void logOrderCreateSuccess(String orderId, String productId, String price);

    void logOrderCreateFailed(String orderId, String productId, String price, String msg);
}
