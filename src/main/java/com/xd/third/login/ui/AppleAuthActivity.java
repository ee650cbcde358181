/*
 * Runs Sign in with Apple inside a WebView and reports the outcome on the "apple"
 * SimpleLocalBroadcastManager channel rather than as an activity result. onCreate binds the views,
 * reads the backend host and Apple service ID from the intent, and only then loads the authorize
 * URL, whose redirect points at the host's callback path. When a page whose URL contains
 * apple/web/token finishes loading, its code and token query parameters are broadcast as success,
 * or as failure when both are empty. Back, close and system back broadcast a cancel, and each
 * broadcast is followed by finishing the activity.
 */
package com.xd.third.login.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.third.login.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class AppleAuthActivity extends Activity {

    private WebView webview;//创建WebView对象
    private ImageButton backButton, closeButton;

    /**
     * Intent extra keys the launcher must fill; both values are required and must be non-empty.
     */
    public final static String EXTRA_PARAM_HOST = "intent_param_host";
    public final static String EXTRA_PARAM_SERVICE_ID = "intent_param_service_id";
    /**
     * Keys in the success broadcast's map; either value may be null, since success needs only one
     * of the two.
     */
    public final static String APPLE_AUTH_CODE = "xdg_apple_code";
    public final static String APPLE_AUTH_TOKEN = "xdg_apple_token";
    public final static int APPLE_AUTH_FAIL = 1;
    public final static int APPLE_AUTH_CANCEL = -1;
    public final static int APPLE_AUTH_SUCCESS = 0;

    private String host = "";
    private String serviceId = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xd_tl_view_authorize);

        initViews();

        initArguments();

        // initArguments calls finish() when an extra is missing, so this check stops the page from
        // loading after the failure was already broadcast.
        if (!isFinishing()) {
            loadAuthPage();
        }
    }

    private void initArguments() {
        Intent intent = getIntent();
        if (intent != null) {
            host = intent.getStringExtra(EXTRA_PARAM_HOST);
            serviceId = intent.getStringExtra(EXTRA_PARAM_SERVICE_ID);
        }

        // A null intent leaves both fields at their empty defaults, so it reaches this branch and
        // fails the same way as missing extras.
        if (host == null || serviceId == null || host.length() == 0 || serviceId.length() == 0) {
            SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_FAIL, new HashMap<String, Object>());
            finish();
        }
    }

    private void loadAuthPage() {
        try {
            String redirectUri = URLEncoder.encode(host + "/api/login/v1/apple/web/callback", "utf-8");
            String responseType = URLEncoder.encode("code id_token", "utf-8");
            // URLEncoder turns spaces into '+', so " name email" encodes to "+name+email", and
            // dropping the first character leaves "name+email": two scopes joined by an encoded
            // space.
            String scope = URLEncoder.encode(" name email", "utf-8");
            scope = scope.substring(1, scope.length());
            String clientId = URLEncoder.encode(serviceId, "utf-8");
            // With response_mode=form_post, Apple sends the result as a POST to redirect_uri; this
            // activity only sees it afterwards, through the apple/web/token check in
            // onPageFinished.
            String authUrl =
                    "https://appleid.apple.com/auth/authorize?client_id=" + clientId +
                            "&redirect_uri=" + redirectUri +
                            "&response_type=" + responseType +
                            "&response_mode=form_post" +
                            "&scope=" + scope;
            //直接添加Url地址
            webview.loadUrl(authUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        webview = findViewById(R.id.xd_tl_web);
        backButton = findViewById(R.id.xd_tl_web_back);
        closeButton = findViewById(R.id.xd_tl_web_close);
        // 设置与Js交互的权限
        webview.getSettings().setJavaScriptEnabled(true);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through page history first; only on the first page does it count as a
                // cancel.
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_CANCEL, new HashMap<String, Object>());
                    finish();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_CANCEL, new HashMap<String, Object>());
                finish();
            }
        });

        webview.getSettings().setSavePassword(false);//设置不需要webview给用户保存密码
        // 页面加载完成后从回调地址中取出 code 与 token
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pages without this path, including the authorize URL and the callback path built
                // above, are ignored, so the activity stays open until such a URL loads or the
                // user cancels.
                if (url.contains("apple/web/token")) {
                    String code = extractUriParamsByName(url, "code");
                    String token = extractUriParamsByName(url, "token");
                    // Failure needs both values to be null or empty; with only one present the
                    // success branch runs and stores the missing one as null or empty.
                    if ((code == null || code.length() == 0) && (token == null || token.length() == 0)) {
                        SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_FAIL, new HashMap<String, Object>());
                        finish();
                    } else {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put(APPLE_AUTH_CODE, code);
                        params.put(APPLE_AUTH_TOKEN, token);
                        SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_SUCCESS, params);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cancel is broadcast before super.onBackPressed() finishes the activity, unlike the
        // toolbar back button, which tries WebView history first.
        SimpleLocalBroadcastManager.getBroadCastManager("apple").sendBroadcast(APPLE_AUTH_CANCEL, new HashMap<String, Object>());
        super.onBackPressed();
    }

    /**
     * Returns null when the key is absent; Uri.getQueryParameter decodes the value, so a
     * percent-encoded token arrives decoded.
     */
    private String extractUriParamsByName(String uri, String key){
        return Uri.parse(uri).getQueryParameter(key);
    }
}
