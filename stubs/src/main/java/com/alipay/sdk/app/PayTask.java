// Stand-in for the Alipay SDK. payInterceptorWithUrl takes over the URLs of Alipay's H5 cashier
// (hosts under alipay.com) and leaves others to the page; a payment it takes over is never paid:
// it answers "4000" (payment failed), as no Alipay stands behind it.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Ignores showLoading, which Alipay's SDK honours.
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        callback.onPayResult(new H5PayResultModel("4000"));
        return true;
    }
}
