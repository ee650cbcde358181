/*
 * Builds a two-button alert with a title and a body, filling in the hooks of AbstractAlertDialog.
 * The four strings go in the arguments bundle, while the click callback is stored in a field. Each
 * button closes the dialog first and only then notifies the callback, if one was given.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.account.base.AccountConstants;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.AbstractAlertDialog;

public class AccountSimpleContentDialog extends AbstractAlertDialog {
    public static final String TAG = AccountSimpleContentDialog.class.getSimpleName();
    /**
     * Keys under which newInstance stores the four strings and the hooks below read them.
     */
    private static final String ACCOUNT_TITLE = "ACCOUNT_TITLE";
    private static final String ACCOUNT_CONTENT = "ACCOUNT_CONTENT";
    private static final String ACCOUNT_NEGATIVE = "ACCOUNT_NEGATIVE";
    private static final String ACCOUNT_POSITIVE = "ACCOUNT_POSITIVE";
    /**
     * May be null; then either button only dismisses.
     */
    private AlertClickCallback mCallback;

    public static AccountSimpleContentDialog newInstance(String title, String content, String negative,
                                                         String positive, AlertClickCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString(ACCOUNT_TITLE, title);
        bundle.putString(ACCOUNT_CONTENT, content);
        bundle.putString(ACCOUNT_NEGATIVE, negative);
        bundle.putString(ACCOUNT_POSITIVE, positive);
        AccountSimpleContentDialog accountSimpleContentDialog = new AccountSimpleContentDialog();
        accountSimpleContentDialog.setArguments(bundle);
        accountSimpleContentDialog.mCallback = callback;
        return accountSimpleContentDialog;
    }

    @Override
    public View getContentView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return null;
        View view = LayoutInflater.from(activity)
            .inflate(Res.getLayoutId(activity, "tds_tv_alert_unattach_content"), null, false);
        // Full width, with a fixed height of 132 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_CONTENT_HEIGHT);
        view.setLayoutParams(params);
        TextView tvTitle = view.findViewById(Res.getViewId(activity, "tv_alert_un_attach_title"));
        TextView tvContent = view.findViewById(Res.getViewId(activity, "tv_alert_un_attach_content"));
        // Assumes arguments set by newInstance; getArguments returning null would throw here.
        tvTitle.setText(getArguments().getString(ACCOUNT_TITLE));
        tvContent.setText(getArguments().getString(ACCOUNT_CONTENT));
        return view;
    }

    @Override
    public Event leftEvent() {
        // The left button carries the negative label and ends in onLeftClick.
        return new Event(getArguments().getString(ACCOUNT_NEGATIVE), v -> {
            dismiss();
            if (mCallback != null) {
                mCallback.onLeftClick();
            }
        });
    }

    @Override
    public Event rightEvent() {
        // The right button carries the positive label and ends in onRightClick.
        return new Event(getArguments().getString(ACCOUNT_POSITIVE), v -> {
            dismiss();
            if (mCallback != null) {
                mCallback.onRightClick();
            }
        });
    }

    @Override
    public int[] getLayoutParams() {
        // Width and height in pixels at indexes 0 and 1; both stay 0 when the activity is gone.
        int[] params = new int[2];
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return params;
        params[0] = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_WIDTH);
        params[1] = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_HEIGHT);
        return params;
    }
}
