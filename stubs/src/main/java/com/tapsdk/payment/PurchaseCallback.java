// Stand-in for the maker's TapPayment billing SDK: a purchase's outcome (0 is paid).
package com.tapsdk.payment;

public interface PurchaseCallback {
    void onPurchaseUpdated(int code, String msg);
}
