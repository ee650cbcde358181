/*
 * Shows the account cancellation web page inside a dialog, and logs the game out when the dialog
 * is closed after any visited URL contained "success". initView extends the parent setup with
 * three things: a close handler, a web client delegate that tracks success and hides the back
 * button, and an immersive full-screen listener that is installed only on devices with a
 * navigation bar. The isCancellationSuccess flag links the web callbacks to the close handler.
 */
package com.xd.intl.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.xd.intl.account.XDGAccount;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.common.widget.WebViewDialogFragment;

import java.lang.reflect.Method;

public class AccountCancellationDialogFragment extends WebViewDialogFragment {
    /**
     * Set once a visited URL contains "success" and never reset; the close button reads it to
     * decide whether to log out.
     */
    private boolean isCancellationSuccess = false;

    public static AccountCancellationDialogFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        AccountCancellationDialogFragment dialogFragment = new AccountCancellationDialogFragment();
        dialogFragment.setArguments(bundle);
        // An empty or null url leaves "argument_url" unset in the bundle.
        if (!TextUtils.isEmpty(url)) {
            bundle.putString("argument_url", url);
        }
        return dialogFragment;
    }

    @Override
    protected void initView() {
        super.initView();

        if (!EnvHelper.isReleaseEnv()) {
            TDSWebView.setWebContentsDebuggingEnabled(true);
        }

        webCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //注销成功后登出游戏
                if (isCancellationSuccess) {
                    XDGAccount.logout();
                }
                // dismissAllowingStateLoss closes the dialog even after the host's state has been
                // saved, where dismiss would throw IllegalStateException.
                dismissAllowingStateLoss();
            }
        });

        containerWebView.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageLoadingCompleted() {
                TDSToastManager.instance().dismiss();
            }

            @Override
            public void onReceivedTitle(String title) {
                webTitleTextView.setText(title);
            }

            @Override
            public void showErrorView() {
                TDSToastManager.instance().dismiss();
                netErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Any URL containing "success" anywhere, in the path, query or host, counts as the
                // result page. Returning false lets the WebView load every URL itself.
                if (url.contains("success")) {
                    webBackImageView.setVisibility(View.INVISIBLE);
                }
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {
                // Success is recorded only here. For example, reaching a URL ending in /success
                // sets the flag, so a later close calls logout.
                if (url.contains("success")) {
                    isCancellationSuccess = true;
                    webBackImageView.setVisibility(View.INVISIBLE);
                }
            }
        });

        setupSystemUIListener();
    }

    private void setupSystemUIListener() {
        // If the navigation bar, dialog, window or decor view is missing, this returns without
        // installing anything.
        if (!checkDeviceHasNavigationBar(getActivity())) {
            return;
        }

        Dialog dialog = getDialog();
        if (null == dialog) {
            return;
        }

        Window window = dialog.getWindow();
        if (null == window) {
            return;
        }

        View decorView = window.getDecorView();
        if (null == decorView) {
            return;
        }

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // On every visibility change, the same hide-navigation, fullscreen and immersive
                // flags are applied again and the incoming value is ignored, so bars that reappear
                // are hidden again.
                int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(uiOption);
            }
        });
    }

    /**
     * Starts from the framework resource config_showNavigationBar (false if its identifier lookup
     * gives 0). The qemu.hw.mainkeys system property then overrides it: "1" means no bar, "0"
     * means a bar, and any other value keeps the resource answer.
     */
    private static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // SystemProperties is a hidden platform class, so it is reached by reflection. On any
        // failure the error is only logged and the resource-based answer is returned.
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            //判断虚拟按键的替代按键
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            TDSLogger.w("checkDeviceHasNavigationBar error: " + e.getMessage());
        }
        return hasNavigationBar;
    }
}
