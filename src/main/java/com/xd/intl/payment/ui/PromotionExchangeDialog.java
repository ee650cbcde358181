/*
 * Shows a two-button promotion confirmation whose title, message and button labels are fixed when
 * the dialog is created. newInstance packs the texts into the arguments bundle and keeps the click
 * callback in a field. The overridden methods then read that bundle to build the content view and
 * the left and right button events. Each button reports its click to the callback, if one is set,
 * and then dismisses the dialog.
 */
package com.xd.intl.payment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.AbstractAlertDialog;

public class PromotionExchangeDialog extends AbstractAlertDialog {

    public static final String TAG = PromotionExchangeDialog.class.getSimpleName();

    private static final String CONFIRM_TITLE = "CONFIRM_TITLE";
    private static final String CONFIRM_CONTENT = "CONFIRM_CONTENT";
    private static final String CONFIRM_POSITIVE = "CONFIRM_POSITIVE";
    private static final String CONFIRM_NEGATIVE = "CONFIRM_NEGATIVE";
    private static final String CONFIRM = "CONFIRM";

    private AlertClickCallback mCallback;

    /**
     * The callback is held only in mCallback and is not written to the bundle, so the click
     * handlers test it for null before calling it. btnDismiss is stored as the left-button label
     * and btnConfirm as the right-button label.
     */
    public static PromotionExchangeDialog newInstance(String title, String content, String btnDismiss, String btnConfirm, String btnExchange, AlertClickCallback callback) {
        PromotionExchangeDialog fragment = new PromotionExchangeDialog();
        fragment.mCallback = callback;
        Bundle bundle = new Bundle();
        bundle.putString(CONFIRM_TITLE, title);
        bundle.putString(CONFIRM_CONTENT, content);
        bundle.putString(CONFIRM_NEGATIVE, btnDismiss);
        bundle.putString(CONFIRM_POSITIVE, btnConfirm);
        bundle.putString(CONFIRM, btnExchange);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View getContentView() {
        Activity activity = getActivity();
        // Returning null when the activity is gone avoids inflating views and converting sizes
        // against an activity that no longer exists.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return null;
        }
        Bundle bundle = getArguments();
        // With no arguments there is no title or message to show, so the dialog closes itself
        // instead of showing an empty body.
        if (bundle == null) {
            dismiss();
            return null;
        }
        View content = LayoutInflater.from(activity).
                inflate(Res.getLayoutId(activity, "tds_promotion_exchange_content"), null, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The fixed height of 132 dp replaces the WRAP_CONTENT height set just above, so the body
        // keeps the same height whatever the message length.
        layoutParams.height = Res.dip2px(activity, 132);
        content.setLayoutParams(layoutParams);

        TextView titleTextView = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_title"));
        titleTextView.setText(bundle.getString(CONFIRM_TITLE));
        TextView messageTextView = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_content"));
        messageTextView.setText(bundle.getString(CONFIRM_CONTENT));
        return content;
    }

    @Override
    public AbstractAlertDialog.Event leftEvent() {
        // The label comes from the CONFIRM_NEGATIVE entry, which holds btnDismiss. getArguments()
        // is used without a null check here, unlike in getContentView.
        return new AbstractAlertDialog.Event(getArguments().getString(CONFIRM_NEGATIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // The callback runs before dismiss(), so it is notified while the dialog is
                    // still attached.
                    mCallback.onLeftClick();
                }
                dismiss();
            }
        });
    }

    @Override
    public AbstractAlertDialog.Event rightEvent() {
        // The label comes from the CONFIRM_POSITIVE entry, which holds btnConfirm.
        return new AbstractAlertDialog.Event(getArguments().getString(CONFIRM_POSITIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onRightClick();
                }
                dismiss();
            }
        });
    }
    @Override
    public int[] getLayoutParams() {
        Activity activity = getActivity();
        // When the activity is not alive, both entries stay 0.
        int[] layoutParams = new int[2];
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return layoutParams;
        }
        // 300 dp and 200 dp are converted to pixels for the current screen density, so on a 2.0
        // density screen the result is {600, 200 * 2 = 400}.
        layoutParams[0] = Res.dip2px(activity, 300);
        layoutParams[1] = Res.dip2px(activity, 200);
        return layoutParams;
    }

}
