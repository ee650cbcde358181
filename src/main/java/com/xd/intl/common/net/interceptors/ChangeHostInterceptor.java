/*
 * OkHttp interceptor that rewrites each request's URL through HostManager.replaceHost before
 * passing it on, so an override host reaches every call of a client that installs it.
 */
package com.xd.intl.common.net.interceptors;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.xd.intl.common.net.HostManager;

import java.io.IOException;

/**
 * Sends each request to the host HostManager chooses for it.
 */
public class ChangeHostInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().url(HostManager.getInstance().replaceHost(request.url())).build());
    }
}
