/*
 * Builds and registers the Retrofit clients in the Skynet registry. initSkynet registers the full
 * "tds" client, whose requests carry device arguments and MAC signatures, and also the auto-IP
 * client. initNoDeviceInfoRetrofit registers a separate client with common headers only. Each
 * client picks a base URL from the release and CN flags. The interceptor order set here decides
 * what each later interceptor sees.
 */
package com.xd.intl.common.net.rest;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.retrofit2.Retrofit;
import com.taptap.skynet.retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import com.xd.intl.common.net.HostManager;
import com.xd.intl.common.net.client.ArgumentsLoader;
import com.xd.intl.common.net.client.convert.NetServerErrorChecker;
import com.xd.intl.common.net.client.convert.RespInterceptor;
import com.xd.intl.common.net.converter.GsonConverterFactory;
import com.xd.intl.common.net.error.ErrorHandlerImpl;
import com.xd.intl.common.net.interceptors.ChangeHostInterceptor;
import com.xd.intl.common.net.interceptors.CommonHeadersInterceptor;
import com.xd.intl.common.net.interceptors.CommonQueriesRewriteInterceptor;
import com.xd.intl.common.net.interceptors.DynamicTimeoutInterceptor;
import com.xd.intl.common.net.interceptors.HttpEventListener;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.DeviceUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.GUIDHelper;
import com.xd.intl.common.utils.GoogleAdsIdUtils;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.ArrayList;
import java.util.List;

public class SkynetInitiator {

    public static final int SDK_VERSION_CODE = 6005001;
    public static final String SDK_VERSION_NAME = "6.5.1";

    /**
     * Always true here, so initSkynet always initialises HostManager and adds the host switch.
     */
    private boolean useDynamicHost = true;

    /**
     * Set only after both initSkynet registrations are done. Nothing in this class clears it.
     */
    public boolean isRetrofitWithDeviceInfoRegistered = false;

    public static SkynetInitiator getInstance() {
        return SkynetInitiator.Holder.INSTANCE;
    }

    public void initSkynet(Context context, String clientId, String channel) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Full requests and replies (headers, tokens, bodies) are logged only in a debuggable build.
        HttpLoggingInterceptor.Level logLevel = EnvHelper.isReleaseEnv()
            ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY;
        loggingInterceptor.setLevel(logLevel);

        // HostManager is initialised before the host-switch interceptor is added, so that
        // interceptor can use the host list from the first request.
        if (useDynamicHost) {
            HostManager.getInstance().init(EnvHelper.isReleaseEnv());
            builder.addInterceptor(new ChangeHostInterceptor());
        }

        ArgumentsLoader argumentsLoader = makeCommonHeaders(context, clientId, channel);
        // The order is host switch, then query rewrite and signing, then the config timeout, then
        // logging. Logging comes last, so it shows the final signed request. The event listener
        // reports each call's result back into HostManager's weights.
        builder
            .addInterceptor(new CommonQueriesRewriteInterceptor(argumentsLoader))
            .addInterceptor(new DynamicTimeoutInterceptor())
            .addInterceptor(loggingInterceptor)
            .eventListenerFactory(HttpEventListener.FACTORY);

        String baseUrl;

        if (EnvHelper.isReleaseEnv()) {
            baseUrl = XDConfigManager.getInstance().isRegionTypeCN() ?
                "https://api-cn.example"
                : "https://api-global.example";
        } else {
            baseUrl = XDConfigManager.getInstance().isRegionTypeCN() ?
                "https://api-cn-test.example"
                : "https://api-global-test.example";
        }

        // NetServerErrorChecker inspects each converted response; only this client has it.
        List<RespInterceptor> respInterceptors = new ArrayList<>(1);
        respInterceptors.add(new NetServerErrorChecker());

        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create(
                new GsonBuilder().create(),
                respInterceptors
            ))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create(new ErrorHandlerImpl()))
            .build();
        // Registering again under "tds" after a reset is how the rebuilt client with fresh device
        // arguments is installed.
        Skynet.getInstance().registerRetrofit("tds", retrofit);

        initIpRetrofit();

        isRetrofitWithDeviceInfoRegistered = true;
    }

    public void initNoDeviceInfoRetrofit() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Logging is off in every environment for this client.
        HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
        loggingInterceptor.setLevel(logLevel);

        // This client never calls HostManager.init, so its host switch relies on an earlier
        // initSkynet. Its requests carry common headers instead of query arguments and no
        // signature.
        builder
            .addInterceptor(new ChangeHostInterceptor())
            .addInterceptor(loggingInterceptor)
            .addInterceptor(new CommonHeadersInterceptor())
            .eventListenerFactory(HttpEventListener.FACTORY)
        ;

        String baseUrl;

        if (EnvHelper.isReleaseEnv()) {
            baseUrl = XDConfigManager.getInstance().isRegionTypeCN() ?
                "https://api-cn.example"
                : "https://api-global.example";
        } else {
            baseUrl = XDConfigManager.getInstance().isRegionTypeCN() ?
                "https://api-cn-test.example"
                : "https://api-global-test.example";
        }

        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create(new ErrorHandlerImpl()))
            .build();

        Skynet.getInstance().registerRetrofit("xd-cn_retrofit_without_device_info", retrofit);
    }


    /**
     * 注册 ipRetrofit 获取Auto Ip
     */
    private void initIpRetrofit() {
        String baseUrl = "https://geo.example";

        // Plain client with only the host switch, used for the auto IP lookup.
        Retrofit ipRetrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(new OkHttpClient.Builder().addInterceptor(new ChangeHostInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create(new ErrorHandlerImpl()))
            .build();
        Skynet.getInstance().registerRetrofit("xdg_auto_ip", ipRetrofit);
    }

    /**
     * In the CN region the device id prefers the GUID helper's UID and falls back to the guest id
     * when that UID is empty. In all other regions the guest id is used.
     */
    private ArgumentsLoader makeCommonHeaders(Context context, String clientId, String channel) {
        final String guestUniqueID = CurrentSessionDataManager.getInstance().getGuestUniqueID();
        String did;
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            final String uid = GUIDHelper.INSTANCE.getUID();

            if (!TextUtils.isEmpty(uid)) {
                did = uid;
            } else {
                did = guestUniqueID;
            }
        } else {
            did = guestUniqueID;
        }
        ArgumentsLoader.Builder argumentsLoaderBuilder = new ArgumentsLoader.Builder();
        // These callbacks are read by the loader when it asks for them, not when this method runs.
        // The timestamp is in milliseconds, unlike the seconds used in the signature.
        argumentsLoaderBuilder.argumentsMethod(new ArgumentsLoader.ArgumentsMethod() {
                @Override
                public long getTimestamp() {
                    return System.currentTimeMillis();
                }

                @Override
                public String getGoogleAdsId() {
                    return GoogleAdsIdUtils.getGoogleAdsIdSync();
                }
            })
            .clientId(clientId)
            .channel(channel)
            .sdkVersion(SDK_VERSION_NAME)
            .appVersionNum(DeviceUtils.getPackageVersionCode(context))
            .appVersionName(DeviceUtils.getPackageVersion(context))
            .location(DeviceUtils.getCountry(context))
            .did(did)
            .setOrigDid(GUIDHelper.INSTANCE.getUID())
            .androidId(DeviceUtils.getAndroidId(context))
            .resolution(DeviceUtils.getScreenResolution(context))
            .cpu(DeviceUtils.getCpuInfo())
            .memory(DeviceUtils.getTotalRAM())
            .platform("Android")
            .osVersion(DeviceUtils.getOSVersion())
            .brand(DeviceUtils.getDeviceName())
            .model(Build.MODEL)
            .packageName(context.getPackageName())
            .packageSignature(DeviceUtils.getPackageSignature(context));

        return argumentsLoaderBuilder.build();
    }

    /**
     * The holder class is loaded on the first getInstance call, so the singleton is created lazily
     * and only once, by the JVM's class initialisation.
     */
    private static class Holder {
        static SkynetInitiator INSTANCE = new SkynetInitiator();
    }
}
