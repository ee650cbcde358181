/*
 * Shows a third-party payment page full screen in a web view and, once the page is closed, asks
 * about the payment result. newInstance stores the page URL and trade number as arguments and the
 * payment callback in a field. onViewCreated reads the trade number and then installs the web view
 * delegate. Each way of closing, whether a "#success" URL, the close button or going back past the
 * first page, goes through dismissAllowingStateLoss and onDismiss. onDismiss hands tradeNo and the
 * callback to a DialogPaymentResultConfirm, so tradeNo must be read before any dismissal.
 */
package com.xd.intl.payment.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.xd.intl.common.R;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.payment.callback.XDGPaymentCallback;

public class ThirdWebPayDialogFragment extends BaseWebPayDelegate {

    private static final String KEY_TRADE_NUMBER = "key_for_trade_number";
    private String tradeNo;
    private XDGPaymentCallback<Object> paymentCallback;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ThirdWebPayDialogFragment.
     */
    public static ThirdWebPayDialogFragment newInstance(String loadURL, String tradeNumber,
            final XDGPaymentCallback<Object> paymentCallback) {
        ThirdWebPayDialogFragment fragment = new ThirdWebPayDialogFragment();
        Bundle args = new Bundle();
        // A null URL or trade number is left out of the bundle, so handleIntentExtra later reads
        // tradeNo as null.
        if (loadURL != null) {
            args.putString(ARGUMENT_URL, loadURL);
        }
        if (tradeNumber != null) {
            args.putString(KEY_TRADE_NUMBER, tradeNumber);
        }
        fragment.setArguments(args);
        fragment.setPaymentCallback(paymentCallback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar and uses the full-screen dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.xdgThemeFullScreenDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tradeNo is read here, before the web view can trigger a dismissal that passes it on to
        // the result dialog.
        handleIntentExtra();
        initWebView();
    }

    private void handleIntentExtra() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The explicit null default makes a missing key give null.
            this.tradeNo =
                    bundle.getString(KEY_TRADE_NUMBER, null);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        webCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss does not throw if the activity has already saved its
                // state, so a late tap still closes the page.
                dismissAllowingStateLoss();
            }
        });
        webBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first walks the page's own history and closes the dialog only when there is
                // nothing left to go back to.
                if (containerWebView.canGoBack()) {
                    containerWebView.goBack();
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every way of closing, including the success URL, the close button and back, ends here
        // while getActivity() is still set, so the result check dialog opens after this one. A
        // teardown (the screen turned or finishing) dismisses it only after the fragment has left
        // its activity, and asks nothing.
        if (getActivity() != null) {
            showCheckPaymentResultDialog();
        }
        // The result dialog is shown before the base dismissal logic runs.
        super.onDismiss(dialog);
    }

    private void initWebView() {
        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onReceivedTitle(String newTitle) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                if (url != null) {
                    // A URL containing "#success" means the payment page is done. Closing here
                    // leads, through onDismiss, to the result check. The method then returns false
                    // so the web view still loads the URL.
                    if (url.contains("#success")) {
                        dismissAllowingStateLoss();
                    } else {
                        // Every other URL is left to the base class handler, whose return value
                        // decides whether the web view loads it.
                        return handlerShouldOverrideUrlLoading(url);
                    }
                }
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void showErrorView() {
                // The loading toast is dismissed before the error view is shown, so the two are
                // not on screen together.
                TDSToastManager.instance().dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
            }
        });
    }

    private void showCheckPaymentResultDialog() {
        DialogPaymentResultConfirm dialogFragment =
                DialogPaymentResultConfirm.newInstance(tradeNo, paymentCallback);
        if (!dialogFragment.isAdded()) {
            // The dialog is shown through the activity's platform FragmentManager under the tag
            // "DialogPaymentResultConfirm", with the tradeNo read in handleIntentExtra.
            dialogFragment.show(getActivity().getFragmentManager(),
                    "DialogPaymentResultConfirm");
        }
    }

    public void setPaymentCallback(final XDGPaymentCallback<Object> paymentCallback) {
        this.paymentCallback = paymentCallback;
    }
}
