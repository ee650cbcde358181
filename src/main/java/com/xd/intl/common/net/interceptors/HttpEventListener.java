/*
 * Logs the stages of each HTTP call and reports each call's result to HostManager for host
 * selection. A completed call resets its host's weight, and a failed call lowers that weight.
 * FACTORY creates one listener per call and gives each an id from a shared counter that starts at
 * 1.
 */
package com.xd.intl.common.net.interceptors;

import android.util.Log;

import com.taptap.skynet.okhttp3.Call;
import com.taptap.skynet.okhttp3.EventListener;
import com.taptap.skynet.okhttp3.Protocol;
import com.xd.intl.common.net.HostManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.atomic.AtomicLong;

public class HttpEventListener extends EventListener {
    public static final String TAG = "HttpEventListener";
    public static final Factory FACTORY = new Factory() {
        // AtomicLong keeps ids unique when calls are created on several threads at once.
        final AtomicLong nextCallId = new AtomicLong(1L);

        @Override
        public EventListener create(Call call) {
            long callId = nextCallId.getAndIncrement();
            return new HttpEventListener(callId);
        }
    };
    final long callId;


    HttpEventListener(long callId) {
        this.callId = callId;
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        Log.d(TAG, "callStart");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        Log.d(TAG, "connectStart");
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        Log.d(TAG, "connectEnd");
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        Log.d(TAG, "connectFailed");
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        Log.d(TAG, "responseBodyStart");
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        Log.d(TAG, "responseBodyEnd");
    }

    /**
     * A completed call restores full weight to the request's host, which is the host after any
     * interceptor rewrite.
     */
    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        String host = call.request().url().host();
        HostManager.getInstance().resetHostWeight(host);
        Log.d(TAG, "callEnd");
    }

    /**
     * Failures counted here include connect, read and cancellation errors. Each one lowers the
     * weight of that host for later host selection.
     */
    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        String host = call.request().url().host();
        HostManager.getInstance().reduceWeight(host);
        Log.d(TAG, "callFailed");
    }
}
