/*
 * Shows a payment web page inside a dialog and turns how the page ends into a callback. A URL
 * containing #success reports completion, while #cancel, the close button or the back key report
 * cancellation. The URL from the arguments is loaded once the view exists, with a loading toast
 * that the page-finished or error hooks dismiss. The error view retries with whatever URL the page
 * last navigated to. Other navigations go through the base class's scheme handling, and a
 * JavaScript bridge forwards the page's order events to the payment logger.
 */
package com.xd.intl.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.utils.UIUtils;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.R;
import com.xd.intl.payment.payjs.XDPayJSInterface;

public class CNWebPayDialogFragment extends BaseWebPayDelegate implements DialogInterface.OnKeyListener {
    public static final String TAG = CNWebPayDialogFragment.class.getSimpleName();

    /**
     * Timeout in milliseconds handed to the loading toast shown by loadWebView.
     */
    private static final int TIME_OUT = 5000;

    private ImageView ivClose;

    /**
     * 记录当前加载的 URL
     */
    private String currentLoadUrl;

    /**
     * payCompleted fires only for a #success URL; payCancel fires for #cancel, the close button
     * and the back key.
     */
    public interface WebPayCallback {
        void payCompleted();

        void payCancel();
    }

    private WebPayCallback webPayCallback;

    public void setWebPayCallback(WebPayCallback webPayCallback) {
        this.webPayCallback = webPayCallback;
    }

    /**
     * Values put in after setArguments still reach the fragment, because the same Bundle object is
     * stored. An empty title or url is left out, and without a url currentLoadUrl ends up "" and
     * nothing loads.
     */
    public static CNWebPayDialogFragment newInstance(String title, String url) {
        Bundle bundle = new Bundle();
        CNWebPayDialogFragment fragment = new CNWebPayDialogFragment();
        fragment.setArguments(bundle);
        if (!TextUtils.isEmpty(title)) {
            bundle.putString(ARGUMENT_TITLE, title);
        }
        if (!TextUtils.isEmpty(url)) {
            bundle.putString(ARGUMENT_URL, url);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key listener is set on the dialog so that back presses reach onKey below.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(this);
        }
        return inflater.inflate(R.layout.xdg_dialog_web_pay_cn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Remote debugging of web content is switched on only when debug logging is enabled.
        if (EnvHelper.isLogDebuggable()) {
            TDSWebView.setWebContentsDebuggingEnabled(true);
        }
        initView(view);
    }

    private void initView(View view) {
        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webPayCallback != null) {
                    webPayCallback.payCancel();
                }
                dismissAllowingStateLoss();
            }
        });

        netErrorView = view.findViewById(R.id.netErrorView);
        netErrorTextView = view.findViewById(R.id.netErrorTextView);
        containerWebView = view.findViewById(R.id.containerWebView);
        Activity context = getActivity();
        // If the activity is gone, setup stops here: the close button works, but no URL, client,
        // bridge or retry handler is set and nothing loads.
        if (ActivityUtils.isActivityNotAlive(context)){
            return;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Seeds the URL that loadWebView and the retry handler use; later navigations
            // overwrite it.
            currentLoadUrl = arguments.getString(ARGUMENT_URL, "");
        }
        containerWebView.setBackgroundColor(Color.TRANSPARENT);

        // Clips the WebView to 8 dp rounded corners, with the radius recomputed each time the
        // outline is requested.
        containerWebView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        UIUtils.dp2px(getActivity(), 8.0F));
            }
        });
        containerWebView.setClipToOutline(true);
        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {
            }

            @Override
            public void onPageLoadingCompleted() {
                // Hides the loading toast that loadWebView opened.
                TDSToastManager.instance().dismiss();
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("WebPayDialogFragment: onPageLoadingCompleted().");
                }
            }

            @Override
            public void onReceivedTitle(String title) {
            }

            @Override
            public void showErrorView() {
                // Also hides the toast, then shows the retry view that initView hid.
                TDSToastManager.instance().dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("PayWithWeb shouldOverrideUrlLoading url: " + url);
                }
                // Recorded before the outcome checks, so a retry after a load error reloads the
                // last page navigated to rather than the first URL.
                currentLoadUrl = url;
                checkBackButtonVisible();
                if (url.contains("#success")) {
                    if (webPayCallback != null) {
                        webPayCallback.payCompleted();
                    }
                    // Like the close button, so a page that ends while the activity is in the
                    // background (state saved) does not throw.
                    dismissAllowingStateLoss();
                } else if (url.contains("#cancel")) {
                    if (webPayCallback != null) {
                        webPayCallback.payCancel();
                    }
                    dismissAllowingStateLoss();
                } else {
                    // Any URL without a marker goes to the base class, which decides whether the
                    // WebView loads it.
                    return handlerShouldOverrideUrlLoading(url);
                }

                // Reached only after a marker has closed the dialog; false lets the WebView go on
                // with the URL.
                return false;
            }
        });

        // The page calls these through the bridge name, and each method only passes its strings on
        // to PaymentLogger.
        containerWebView.addJavascriptInterface(new XDPayJSInterface() {
                                                    @JavascriptInterface
                                                    @Override
                                                    public void logCreateOrder(String orderId, String productId, String payType) {
                                                        PaymentLogger.getInstance().logWebCreateOrder(orderId, productId, payType);
                                                    }

                                                    @JavascriptInterface
                                                    @Override
                                                    public void logOrderCreateSuccess(String orderId, String productId, String payType) {
                                                        PaymentLogger.getInstance().logWebOrderCreateSuccess(orderId, productId, payType);
                                                    }

                                                    @JavascriptInterface
                                                    @Override
                                                    public void logOrderCreateFailed(String orderId, String productId, String payType, String errorMsg) {
                                                        PaymentLogger.getInstance().logWebOrderCreateFailed(orderId, productId, payType, errorMsg);
                                                    }
                                                }, BRIDGE_NAME
        );

        loadWebView();

        netErrorTextView.setText(Res.getStringValue(context, "tds_network_error_retry"));
        // The error view is hidden at start and shown by showErrorView after a failed load; a tap
        // reloads currentLoadUrl and hides it again.
        netErrorView.setVisibility(View.GONE);
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWebView();
                netErrorView.setVisibility(View.GONE);
            }
        });

        // Logs that the payment page was opened, once per view setup that gets this far.
        PaymentLogger.getInstance().callPaymentPage();
    }

    private void loadWebView() {
        Activity context = getActivity();
        if (ActivityUtils.isActivityNotAlive(context)){
            return;
        }

        // With no URL, nothing loads and no toast appears.
        if (!TextUtils.isEmpty(currentLoadUrl)) {
            containerWebView.loadUrl(currentLoadUrl);
            TDSToastManager.instance().showLoading(context, TIME_OUT);
        }
    }

    @Override
    public void onDestroy() {
        // Null if initView never ran, so the WebView is only destroyed when it was found.
        if (containerWebView != null) {
            containerWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release counts, so one back press gives one payCancel. Returning false
        // leaves the key to the dialog's usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (webPayCallback != null) {
                webPayCallback.payCancel();
            }
        }
        return false;
    }

    private void checkBackButtonVisible() {
    }
}
