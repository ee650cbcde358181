/*
 * Runs an in-app web payment page inside a dialog and reports the outcome through WebPayCallback.
 * newInstance stores the title and URL as arguments. onCreateView inflates the layout and makes
 * this fragment the dialog's key listener. initView then wires the back and close buttons, the web
 * view delegate, a JavaScript bridge for order logging and the network-error retry view, and loads
 * the URL. currentLoadUrl is shared by the delegate, the retry view and loadWebView, so a retry
 * reloads the most recently requested page. payCompleted fires on a "#success" URL, and payCancel
 * fires on the close button or the system back key.
 */
package com.xd.intl.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.R;
import com.xd.intl.payment.payjs.XDPayJSInterface;

public class WebPayDialogFragment extends BaseWebPayDelegate implements DialogInterface.OnKeyListener {

    public static final String TAG = "WebPayDialogFragment";

    /**
     * How long, in milliseconds, the loading indicator is shown for each load.
     */
    private static final int TIME_OUT = 5000;
    private String currentLoadUrl;
    private WebPayCallback webPayCallback;

    private ImageView ivBack;
    private ImageView ivClose;

    public void setWebPayCallback(WebPayCallback callback) {
        this.webPayCallback = callback;
    }

    public static WebPayDialogFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        WebPayDialogFragment fragment = new WebPayDialogFragment();
        // The bundle is attached before it is filled, which still works because the same Bundle
        // object receives the later puts. Empty titles or URLs are left out.
        fragment.setArguments(args);
        if (!TextUtils.isEmpty(title)) {
            args.putString(ARGUMENT_TITLE, title);
        }
        if (!TextUtils.isEmpty(url)) {
            args.putString(ARGUMENT_URL, url);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Registering here makes the system back key reach onKey, which reports the
            // cancellation.
            dialog.setOnKeyListener(this);
        }
        return inflater.inflate(R.layout.xdg_dialog_web_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EnvHelper.isLogDebuggable()) {
            // Web content debugging is turned on only when debug logging is enabled.
            TDSWebView.setWebContentsDebuggingEnabled(true);
        }
        initView(view);
    }

    private void initView(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentLogger.getInstance().clickWebPayBack();
                if (containerWebView != null && containerWebView.canGoBack()) {
                    // After going back, the back button is re-evaluated, so it hides once the
                    // first page is reached. When there is no history, the tap does nothing but
                    // log.
                    containerWebView.goBack();
                    checkBackButtonVisible();
                }
            }
        });
        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webPayCallback != null) {
                    // Cancellation is reported before the dialog closes.
                    webPayCallback.payCancel();
                }
                dismissAllowingStateLoss();
            }
        });
        netErrorView = view.findViewById(R.id.netErrorView);
        netErrorTextView = view.findViewById(R.id.netErrorTextView);
        containerWebView = view.findViewById(R.id.containerWebView);

        Activity activity = getActivity();
        // If the activity is gone, setup stops here: no delegate, bridge or retry handler is
        // installed and nothing is loaded.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing URL becomes "", which makes loadWebView skip loading.
            currentLoadUrl = bundle.getString(ARGUMENT_URL, "");
        }

        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onReceivedTitle(String newTitle) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("PayWithWeb shouldOverrideUrlLoading url: " + url);
                }
                // The requested URL is remembered, so a retry from the error view reloads this
                // page instead of the first one.
                currentLoadUrl = url;
                if (url.contains("#success")) {
                    // On "#success" the dialog closes, payCompleted is called, and false lets the
                    // web view load the URL.
                    dismiss();
                    if (webPayCallback != null) {
                        webPayCallback.payCompleted();
                    }
                    return false;
                }
                return handlerShouldOverrideUrlLoading(url);
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void showErrorView() {
                TDSToastManager.instance().dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
                // Back-button visibility follows the web view history after every finished page
                // load.
                checkBackButtonVisible();
                if (EnvHelper.isLogDebuggable()) {
                    TDSLogger.d("WebPayDialogFragment: onPageLoadingCompleted().");
                }
            }
        });
        // The bridge methods only forward the page's order-creation events, with order id, product
        // id, price and the failure message, to PaymentLogger. The @JavascriptInterface annotation
        // is what exposes them to page scripts.
        final XDPayJSInterface jsInterface = new XDPayJSInterface() {
            @Override
            @JavascriptInterface
            public void logCreateOrder(String orderId, String productId, String price) {
                PaymentLogger.getInstance().logWebCreateOrder(orderId, productId, price);
            }

            @Override
            @JavascriptInterface
            public void logOrderCreateSuccess(String orderId, String productId, String price) {
                PaymentLogger.getInstance().logWebOrderCreateSuccess(orderId, productId, price);
            }

            @Override
            @JavascriptInterface
            public void logOrderCreateFailed(String orderId, String productId, String price, String msg) {
                PaymentLogger.getInstance().logWebOrderCreateFailed(orderId, productId, price, msg);
            }
        };
        // The interface is added before the first loadUrl, because Android makes an added object
        // visible to page scripts only from the next page load.
        containerWebView.addJavascriptInterface(jsInterface, BRIDGE_NAME);
        loadWebView();

        netErrorTextView.setText(Res.getStringValue(activity, "tds_network_error_retry"));
        netErrorView.setVisibility(View.GONE);
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads currentLoadUrl and hides the error view again.
                loadWebView();
                netErrorView.setVisibility(View.GONE);
            }

        });
        PaymentLogger.getInstance().callPaymentPage();
    }

    private void loadWebView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        // An empty URL loads nothing and shows no loading indicator.
        if (!TextUtils.isEmpty(currentLoadUrl)) {
            containerWebView.loadUrl(currentLoadUrl);
            // The loading indicator is dismissed by onPageLoadingCompleted or showErrorView, or it
            // ends after TIME_OUT.
            TDSToastManager.instance().showLoading(activity, TIME_OUT);
        }
    }

    private void checkBackButtonVisible() {
        // The back button is shown only when the web view has history to go back to. The
        // visibility checks skip a setVisibility call when the state is already correct.
        if (containerWebView != null && containerWebView.canGoBack()) {
            if (EnvHelper.isLogDebuggable()) {
                TDSLogger.d("containerWebView can Go Back");
            }
            if (ivBack.getVisibility() != View.VISIBLE) {
                ivBack.setVisibility(View.VISIBLE);
            }
        } else {
            if (EnvHelper.isLogDebuggable()) {
                TDSLogger.d("containerWebView can't Go Back");
            }
            if (ivBack.getVisibility() != View.GONE) {
                ivBack.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (containerWebView != null) {
            // The web view is destroyed before the fragment's own teardown runs.
            containerWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key sends both a down and an up event, so checking ACTION_UP reports payCancel
        // once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (webPayCallback != null) {
                webPayCallback.payCancel();
            }
        }
        // Returning false leaves the event unconsumed, so the dialog still handles the back key as
        // it normally would.
        return false;
    }

    /**
     * payCompleted is called after a "#success" URL, and payCancel after the close button or the
     * system back key.
     */
    public interface WebPayCallback {
        void payCompleted();

        void payCancel();
    }
}
