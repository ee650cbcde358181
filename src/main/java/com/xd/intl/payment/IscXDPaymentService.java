package com.xd.intl.payment;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;

/**
 * Registered under the name "XDPayment" for cross-module lookup by string: the common module
 * starts payment through it and the account module asks it to upload incomplete transactions
 * after a login.
 */
@IscService("XDPayment")
public class IscXDPaymentService {

    /**
     * Callers find these methods by the strings in the annotations. Renaming the Java methods
     * keeps callers working; changing the strings breaks them.
     */
    @IscMethod("init")
    public static void init(Activity activity) {
        XDGPayment.init(activity);
    }

    @IscMethod("checkIncompleteTransaction4Upload")
    public static void checkIncompleteTransaction4Upload() {
        TDSGlobalPaymentComponent.getInstance().checkIncompleteTransaction4Upload();
    }
}
