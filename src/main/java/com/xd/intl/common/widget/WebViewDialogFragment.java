/*
 * Shows a web page full-screen inside a dialog, with a title bar, back and close buttons and a
 * tap-to-retry network error panel. A new instance gets its title and URL through newInstance,
 * which stores them in the fragment arguments. On view creation the views are bound first and
 * initView runs second: it fixes the title, wires the buttons and the web view callbacks, then
 * starts loading. Each load opens a loading indicator with a 30-second limit, which the
 * page-finished or error callbacks close early.
 */
package com.xd.intl.common.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.common.R;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.Res;

public class WebViewDialogFragment extends SafeDialogFragment {
    public static final String TAG = WebViewDialogFragment.class.getSimpleName();
    protected static final String ARGUMENT_TITLE = "argument_title";
    protected static final String ARGUMENT_URL = "argument_url";
    /**
     * 超时时间30秒
     */
    private static final int TIME_OUT = 30000;

    protected ImageView webBackImageView;
    protected ImageView webCloseImageView;
    protected TextView webTitleTextView;
    protected LinearLayout netErrorView;
    protected TextView netErrorTextView;
    protected TDSWebView containerWebView;

    private String argumentTitle;

    /**
     * Blank or null values are never stored, so a later read falls back to the "" default; with no
     * URL, loadWebView loads nothing and shows no indicator.
     */
    public static WebViewDialogFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        WebViewDialogFragment fragment = new WebViewDialogFragment();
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        // Runs before super.onStart, which is where DialogFragment shows its dialog.
        setupDialogFullScreen();
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tds_common_webview_fullscreen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before initView, which uses every bound view field.
        bindView(view);

        initView();
    }

    private void bindView(View view) {
        webBackImageView = view.findViewById(R.id.webBackImageView);
        webCloseImageView = view.findViewById(R.id.webCloseImageView);
        webTitleTextView = view.findViewById(R.id.webTitleTextView);
        netErrorView = view.findViewById(R.id.netErrorView);
        netErrorTextView = view.findViewById(R.id.netErrorTextView);
        containerWebView = view.findViewById(R.id.containerWebView);
    }

    protected void initView() {
        Activity activity = getActivity();
        // When the host activity is gone, the fragment skips all wiring, so the buttons and retry
        // panel do nothing and no page loads.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A title given here overrides page titles: onReceivedTitle only writes the page title
            // when this value is empty.
            argumentTitle = arguments.getString(ARGUMENT_TITLE, "");
            if (!TextUtils.isEmpty(argumentTitle)) {
                webTitleTextView.setText(argumentTitle);
            }
        }

        webBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back first walks the web view's history, and closes the dialog only once there
                // is no earlier page.
                if (containerWebView.canGoBack()) {
                    containerWebView.goBack();
                } else {
                    dismiss();
                }
            }
        });

        webCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void showErrorView() {
                // Closes the loading indicator so that it does not cover the retry panel.
                TDSToastManager.instance().dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void onReceivedTitle(String title) {
                if (TextUtils.isEmpty(argumentTitle)) {
                    // A null page title clears the text rather than showing "null".
                    webTitleTextView.setText(title == null ? "" : title);
                }
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Reports every URL as not overridden.
                return false;
            }
        });

        // 加载webview
        loadWebView();
        netErrorTextView.setText(Res.getStringValue(activity, "tds_network_error_retry"));
        // 网络错误页面
        netErrorView.setVisibility(View.GONE);
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying re-reads the URL from the arguments and shows a fresh loading indicator
                // before the panel is hidden.
                loadWebView();
                netErrorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 加载web页面
     */
    private void loadWebView() {
        // Repeats the activity check because the retry panel calls this method again later.
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            String url = arguments.getString(ARGUMENT_URL, "");
            if (!TextUtils.isEmpty(url)) {
                // The loading indicator opens only when a URL is really loaded, and TIME_OUT
                // (30000 ms) limits how long it stays if neither callback fires.
                containerWebView.loadUrl(url);
                // 加载web页面，控制页面loading超时时间
                TDSToastManager.instance().showLoading(activity, TIME_OUT);
            }
        }
    }
}
