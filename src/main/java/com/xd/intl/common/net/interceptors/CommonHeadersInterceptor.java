package com.xd.intl.common.net.interceptors;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.Response;
import com.xd.intl.common.net.rest.SkynetInitiator;

import java.io.IOException;

/**
 * Headers every request carries that say nothing about the device: the reply format wanted and
 * the SDK's version.
 */
public class CommonHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces rather than adds, so these values win over any Accept or User-Agent
        // already on the request.
        return chain.proceed(chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "XDGSDK/" + SkynetInitiator.SDK_VERSION_NAME + " Android")
                .build());
    }
}
