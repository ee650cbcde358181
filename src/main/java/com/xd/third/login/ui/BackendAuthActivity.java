package com.xd.third.login.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.third.login.R;

import java.util.HashMap;

/**
 * Runs a provider's web sign-in through the login backend, which starts the provider's
 * authorization at &lt;host&gt;/api/login/v1/&lt;channel&gt;/web/authorize and ends it with a redirect to
 * .../&lt;channel&gt;/web/token carrying token and secret (or error). Reports exactly one result on
 * the channel's local broadcast: success, fail (with errMsg) or cancel.
 */
abstract class BackendAuthActivity extends Activity {

    private final String channel;
    private final String tokenKey;
    private final String secretKey;
    private final int successCode;
    private final int failCode;
    private final int cancelCode;
    private WebView webview;

    BackendAuthActivity(String channel, String tokenKey, String secretKey, int successCode, int failCode, int cancelCode) {
        this.channel = channel;
        this.tokenKey = tokenKey;
        this.secretKey = secretKey;
        this.successCode = successCode;
        this.failCode = failCode;
        this.cancelCode = cancelCode;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xd_tl_view_authorize);
        webview = findViewById(R.id.xd_tl_web);
        ImageButton backButton = findViewById(R.id.xd_tl_web_back);
        ImageButton closeButton = findViewById(R.id.xd_tl_web_close);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSavePassword(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finishWith(cancelCode, new HashMap<String, Object>());
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(cancelCode, new HashMap<String, Object>());
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url.contains(channel + "/web/token")) {
                    Uri uri = Uri.parse(url);
                    String token = uri.getQueryParameter("token");
                    String secret = uri.getQueryParameter("secret");
                    HashMap<String, Object> params = new HashMap<>();
                    if (token == null || token.length() == 0) {
                        String error = uri.getQueryParameter("error");
                        params.put("errMsg", error == null ? "no token" : error);
                        finishWith(failCode, params);
                    } else {
                        params.put(tokenKey, token);
                        params.put(secretKey, secret == null ? "" : secret);
                        finishWith(successCode, params);
                    }
                }
            }
        });

        // Without a config there is neither a backend host nor a client id to sign in for.
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig == null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("errMsg", "no config");
            finishWith(failCode, params);
            return;
        }
        String host;
        if (xdConfig.getRegionType() == RegionType.CN) {
            host = EnvHelper.isReleaseEnv() ? "https://signin-cn.example" : "https://test-signin-cn.example";
        } else {
            host = EnvHelper.isReleaseEnv() ? "https://signin-global.example" : "https://test-signin-global.example";
        }
        webview.loadUrl(Uri.parse(host + "/api/login/v1/" + channel + "/web/authorize").buildUpon()
                .appendQueryParameter("client_id", xdConfig.clientId == null ? "" : xdConfig.clientId)
                .build().toString());
    }

    @Override
    public void onBackPressed() {
        SimpleLocalBroadcastManager.getBroadCastManager(channel).sendBroadcast(cancelCode, new HashMap<String, Object>());
        super.onBackPressed();
    }

    private void finishWith(int resultCode, HashMap<String, Object> params) {
        SimpleLocalBroadcastManager.getBroadCastManager(channel).sendBroadcast(resultCode, params);
        finish();
    }
}
