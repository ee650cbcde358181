/*
 * Cuts the connect, read and write timeouts to 5 seconds for requests to the init config endpoint,
 * so startup configuration fails fast. All other requests keep the client's default timeouts.
 */
package com.xd.intl.common.net.interceptors;

import android.text.TextUtils;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DynamicTimeoutInterceptor implements Interceptor {

    private static final int DEFINE_TIME_OUT_SECONDS = 5;

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        String requestUrl = request.url().toString();
        // This is a substring match on the full URL, so the path matches on any host and with any
        // query string.
        if (!TextUtils.isEmpty(requestUrl) && requestUrl.contains("/api/init/v1/config")) {
            return chain
                .withConnectTimeout(DEFINE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .withReadTimeout(DEFINE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .withWriteTimeout(DEFINE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .proceed(request);
        }
        return chain.proceed(request);
    }
}
