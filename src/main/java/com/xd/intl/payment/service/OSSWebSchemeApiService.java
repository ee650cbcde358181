/*
 * Declares the one request for the JSON list of app schemes that web payment may open;
 * BaseWebPayDelegate fetches it on creation.
 */
package com.xd.intl.payment.service;

import com.taptap.reactor.Observable;
import com.taptap.skynet.retrofit2.http.GET;
import com.xd.intl.payment.entities.WebSchemesConfig;

public interface OSSWebSchemeApiService {

    /**
     * 网页支付中使用到的 Scheme 列表，用于网页支付时调起相关 App。
     */
    @GET("/sdk6.0/webview/android-scheme.json")
    Observable<WebSchemesConfig> fetchOSSWebSchemesData();
}
