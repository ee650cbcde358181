/*
 * Rewrites the URL of each outgoing request before signing it. It appends the device and app
 * arguments captured at construction, the device locale, the SDK language, the app id, the target
 * country and, in the CN region, a region flag. It then signs the request with a MAC Authorization
 * header when a user access token exists. The signature covers the rewritten path and query, so
 * every query parameter has to be added before signing. An IllegalArgumentException raised during
 * signing is logged, and the request then goes out without the header.
 */
package com.xd.intl.common.net.interceptors;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.taptap.skynet.okhttp3.HttpUrl;
import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.client.ArgumentsLoader;
import com.xd.intl.common.net.rest.SignHelper;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommonQueriesRewriteInterceptor implements Interceptor {

    /**
     * Filled once in the constructor from the loader's head map, so every request sees the same
     * values. The map is a copy, not the instance the loader returned.
     */
    private final Map<String, String> commonHeaderMap;

    public CommonQueriesRewriteInterceptor(ArgumentsLoader argumentsLoader) {
        this.commonHeaderMap = new HashMap<>();
        commonHeaderMap.putAll(argumentsLoader.convertToHeadMap());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        final HttpUrl.Builder builder = request.url().newBuilder();

        // addQueryParameter appends and never replaces, so a key already present in the URL ends
        // up sent twice.
        for (Map.Entry<String, String> entry : commonHeaderMap.entrySet()) {
            builder.addQueryParameter(entry.getKey(),entry.getValue());
        }

        //add language for Mobile
        Locale locale;
        // On API 24 and above, the first entry of the user's locale list is used. For English (US)
        // this gives lang=en_US, and a locale without a country gives en_.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String lang = locale.getLanguage() + "_" + locale.getCountry();
        String sdkLang = Res.INSTANCE.getLang();
        builder
            .addQueryParameter("lang",lang)
            .addQueryParameter("sdkLang",sdkLang);

        final String appId = XDConfigManager.getInstance().getXdConfig().appId;
        if (!TextUtils.isEmpty(appId)) {
            builder
                .addQueryParameter("appId", appId);
        }

        //add country for Mobile
        final String countryCode = EnvHelper.getTargetCountryOrRegion();
        if (!TextUtils.isEmpty(countryCode)) {
            builder
                .addQueryParameter("countryCode", countryCode);
        }

        if(XDConfigManager.getInstance().isRegionTypeCN()) {
            //如果是国内 需要增加region=CN,即目标为中国地区
            builder.addQueryParameter("region", "CN");
        }
        // The request is rebuilt with the new URL and keeps its method, headers and body. The
        // header builder comes from this rebuilt request, so the signature below matches the URL
        // that is actually sent.
        HttpUrl httpUrl = builder.build();
        final Request.Builder requestBuilder = request
                .newBuilder()
                .url(httpUrl)
                .build()
                .newBuilder();

        try {
            // The token is read again below and checked for null a second time, because the store
            // could clear it between the two reads.
            if (GlobalUserStore.INSTANCE.isInitialized() && GlobalUserStore.INSTANCE.getCurrentAccessToken() != null) {
                final XDAccessToken accessToken = GlobalUserStore.INSTANCE.getCurrentAccessToken();
                if (accessToken != null) {
                    String kid = accessToken.getKid();
                    String macKey = accessToken.getMacKey();
                    Log.d(HttpEventListener.TAG, httpUrl.host() + "," + httpUrl.port());
                    // The MAC covers the method, the encoded path plus query, the host and the
                    // port. Any later change to the URL would make the server's check fail.
                    String macTokenString = SignHelper.createToken(request.method(), requestPath(httpUrl), httpUrl.host(),
                            httpUrl.port(), kid, macKey);
                    requestBuilder.addHeader("Authorization", macTokenString);
                }
            }
        } catch (IllegalArgumentException e) {
            TDSLogger.e(e.getMessage());
        }

        return chain.proceed(requestBuilder.build());
    }


    /**
     * Joins the encoded path and the encoded query with "?". For example, /v1/token plus
     * key=1&id=2 gives /v1/token?key=1&id=2, and a URL with no query gives just the path.
     */
    public static String requestPath(HttpUrl url) {//  /v1/token

        String path = url.encodedPath();  // /v1/token
        String query = url.encodedQuery();  //key=1&id=2
        if (query != null) {
            path = path + "?" + query;  // /v1/token?key=1&id=2
        }

        return path;
    }
}
