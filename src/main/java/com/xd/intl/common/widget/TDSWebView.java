/*
 * Sets up its WebViewClient and WebChromeClient once, in the constructor, and forwards their
 * events to a single delegate that can be set or replaced at any time. With no delegate, events
 * are dropped and URL loads are not overridden. isPageError is cleared when a page starts, set by
 * a main-frame load error and checked when the page finishes, so a failed load reports
 * showErrorView and not onPageLoadingCompleted.
 */
package com.xd.intl.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web view: JavaScript and DOM storage on, and the page events that its dialogs need
 * handed to one delegate (title, history, load completed, load failed, URL override).
 */
public class TDSWebView extends WebView {

    public interface TDSWebViewClientDelegate {
        void onReceivedTitle(String title);

        void doUpdateVisitedHistory(String url, boolean isReload);

        void onPageLoadingCompleted();

        void showErrorView();

        boolean shouldOverrideUrlLoading(String url);
    }

    private TDSWebViewClientDelegate webViewClientDelegate;
    /** Set when the main page failed to load, so its onPageFinished does not report completion. */
    private boolean isPageError;

    public TDSWebView(Context context) {
        // Passes a null attribute set, as when the view is created from code rather than inflated.
        this(context, null);
    }

    public TDSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Without a
                // delegate, false lets the load go ahead normally.
                return webViewClientDelegate != null && webViewClientDelegate.shouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request form defers to the string form, so the delegate gets the same single
                // call whichever form the platform uses.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load clears any error left by the previous page.
                isPageError = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isPageError && webViewClientDelegate != null) {
                    webViewClientDelegate.onPageLoadingCompleted();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts of a loaded page are not a page error.
                if (request.isForMainFrame()) {
                    isPageError = true;
                    if (webViewClientDelegate != null) {
                        webViewClientDelegate.showErrorView();
                    }
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (webViewClientDelegate != null) {
                    webViewClientDelegate.doUpdateVisitedHistory(url, isReload);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewClientDelegate != null) {
                    webViewClientDelegate.onReceivedTitle(title);
                }
            }
        });
    }

    /**
     * The delegate is read on each event, so a replacement takes effect from the next event.
     */
    public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
        this.webViewClientDelegate = webViewClientDelegate;
    }
}
