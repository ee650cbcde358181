/*
 * Base for web payment dialogs. On creation it fetches, in the background, the list of app schemes
 * the payment page may open. It also offers a URL-loading hook that subclasses call from their
 * WebView client. Ordinary network and javascript: URLs are left to the WebView. intent: URLs are
 * opened only when their scheme is in the fetched list, with a store-page fallback, and any other
 * scheme is passed to the system as a view intent. The fetched list is the one piece of state
 * these methods share.
 */
package com.xd.intl.payment.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.skynet.Skynet;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.WebViewDialogFragment;
import com.xd.intl.payment.constant.Constants;
import com.xd.intl.payment.entities.WebSchemesConfig;
import com.xd.intl.payment.service.OSSWebSchemeApiService;

import java.net.URISyntaxException;
import java.util.List;

public class BaseWebPayDelegate extends WebViewDialogFragment {
    /**
     * Name under which subclasses register their JavaScript bridge, so the page reaches it as
     * window.XDWebInterface.
     */
    public static final String BRIDGE_NAME = "XDWebInterface";

    /**
     * Stays null until the fetch started in onCreate succeeds; it is written on the main thread.
     */
    private List<String> androidSchemesData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchOSSWebSchemeData();
    }

    /**
     * 拉取网页支付允许调起的 App Scheme 列表
     */
    protected void fetchOSSWebSchemeData() {
        // Network work runs on the io scheduler and the result is delivered on the main thread,
        // where WebView URL callbacks also run.
        Skynet.getService(Constants.RETROFIT_NAME_OF_OSS, OSSWebSchemeApiService.class).fetchOSSWebSchemesData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new AbstractSubscriber<>(
                                new CallbackStub<WebSchemesConfig>() {
                                    @Override
                                    public void onCallback(WebSchemesConfig webSchemesConfig, XDGError error) {
                                        // On error the list keeps its previous value, null at
                                        // first, which leaves intent: links blocked.
                                        if (error != null) {
                                            TDSLogger.e("fetchOSSWebSchemeData had an error: " + error.getMessage());
                                        } else if (webSchemesConfig != null) {
                                            androidSchemesData = webSchemesConfig.intentSchemes;
                                        }
                                    }
                                }
                        )
                );
    }


    /**
     * Returns true when the URL has been handled here and the WebView must not load it, and false
     * to let the WebView load it itself.
     */
    protected boolean handlerShouldOverrideUrlLoading(String url) {
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            return false;
        }

        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            TDSLogger.e("handlerShouldOverrideUrlLoading parse uri error: " + e.getMessage());
            // A URL whose parsing throws is swallowed rather than loaded.
            return true;
        }

        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        // The scheme comparison is exact, so only a lowercase "intent" takes the allow-list path.
        if ("intent".equals(scheme)) {
            return handleSchemeIntent(url);
        }

        try {
            // Any other scheme, e.g. mailto: or a custom app scheme, is offered to the system. A
            // launch failure is only logged, and the URL still counts as handled.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    uri
            );
            startActivity(intent);
        } catch (Exception e) {
            TDSLogger.e("handlerShouldOverrideUrlLoading error: " + e.getMessage());
        }

        return true;
    }

    private boolean handleSchemeIntent(String intentUri) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            TDSLogger.e("handleSchemeIntent parse uri error: " + e.getMessage());
        }

        // An intent link that fails to parse is consumed, not loaded.
        if (intent == null) {
            return true;
        }
        // The page picks only the app by scheme and package, never a component of its own choice.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);

        String scheme = intent.getScheme();
        // Until the list has arrived, or if it is empty, every intent: link is dropped without
        // launching anything.
        if (androidSchemesData  == null || androidSchemesData.size() <= 0) {
            return true;
        }

        // The first entry equal to the intent's scheme triggers the launch; a null or empty scheme
        // matches nothing.
        for (int i = 0; i < androidSchemesData.size(); i++) {
            String iScheme = androidSchemesData.get(i);
            if (iScheme != null && iScheme.length() > 0 &&
                    scheme != null && scheme.length() > 0 &&
                    iScheme.equals(scheme)) {
                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    TDSLogger.e("handleSchemeIntent will try to guide to Google Play due to the error: "
                            + e.getMessage());
                    String pkg = intent.getPackage();
                    if (!TextUtils.isEmpty(pkg)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                            return true;
                        } catch (Exception e2) {
                            TDSLogger.e("handleSchemeIntent try to guide to Google Play error: "
                                    + e2.getMessage());
                        }
                    }
                }
            }
        }
        // Every path through this method reports the URL as handled, so an intent: link is never
        // loaded in the WebView.
        return true;
    }
}
