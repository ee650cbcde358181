package com.zenlelix.xdlive.view;

import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.XDLive;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live page: a full-screen dialog with a WebView that loads the "url" argument (or the default
 * home) with the app id and token as query parameters. While it is shown it handles
 * XDLive.invokeFunc calls: each params object goes to the page's window.xdliveInvoke(params), and
 * the page answers through XDLive.funcResult(json), matched to its caller by the "id" field.
 */
public class HomeFragment extends DialogFragment implements InvokeFuncService.FuncHandler {
    private static final String TAG = "XDLive";
    private static final String DEFAULT_HOME_URL = "https://live.xdlive.example/home";

    private final Map<Long, InvokeFuncService.OnFuncCallbackListener> listeners = new ConcurrentHashMap<>();
    private XDLive.XDLiveCallback callback;
    private int orientation = XDLive.XDLiveOrientationDefault;
    private Integer previousOrientation;
    private WebView webView;

    public void setXDLiveCallBack(XDLive.XDLiveCallback callback) {
        this.callback = callback;
    }

    public void setXDLiveOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (orientation != XDLive.XDLiveOrientationDefault) {
            previousOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(orientation == XDLive.XDLiveOrientationPortrait
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String url = arguments.getString("url", DEFAULT_HOME_URL);
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void funcResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    InvokeFuncService.OnFuncCallbackListener listener = listeners.remove(json.optLong("id", 0));
                    if (listener != null) {
                        listener.onFuncCallback(json);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "illegal func result: " + result);
                }
            }
        }, "XDLive");
        webView.loadUrl(Uri.parse(url).buildUpon()
                .appendQueryParameter("app_id", arguments.getString("app_id"))
                .appendQueryParameter("token", arguments.getString("token"))
                .build().toString());
        InvokeFuncService.INSTANCE.addFuncHandler(this);
        if (callback != null) {
            callback.onXDLiveOpen();
        }
        return webView;
    }

    @Override
    public void onInvoke(final JSONObject params, InvokeFuncService.OnFuncCallbackListener listener) {
        listeners.put(params.optLong("id", 0), listener);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript("window.xdliveInvoke(" + params + ")", null);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        InvokeFuncService.INSTANCE.removeHandler(this);
        listeners.clear();
        webView.destroy();
        webView = null;
        super.onDestroyView();
        if (callback != null) {
            callback.onXDLiveClosed();
        }
    }

    @Override
    public void onDestroy() {
        if (previousOrientation != null) {
            getActivity().setRequestedOrientation(previousOrientation);
        }
        super.onDestroy();
    }
}
