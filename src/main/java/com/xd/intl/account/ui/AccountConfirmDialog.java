/*
 * Builds a confirmation alert for account cancellation that accepts only when the user types an
 * exact confirmation string. newInstance stores the title, content, button labels and expected
 * text in the arguments bundle, and keeps the click callback in a field. getContentView,
 * leftEvent, rightEvent and getLayoutParams give the parent AbstractAlertDialog its body, its two
 * buttons and its size. The clear icon, the text watcher and the right button share the input,
 * error and layout views that getContentView looks up.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.intl.account.base.AccountConstants;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.AbstractAlertDialog;

import tds.androidx.core.content.ContextCompat;

/**
 * 注销账号确认 Dialog
 *
 */
public class AccountConfirmDialog extends AbstractAlertDialog {

    public static final String TAG = AccountConfirmDialog.class.getSimpleName();
    /**
     * Argument bundle keys. CONFIRM holds the text the user must type before the right button
     * accepts.
     */
    private static final String CONFIRM_TITLE = "CONFIRM_TITLE";
    private static final String CONFIRM_CONTENT = "CONFIRM_CONTENT";
    private static final String CONFIRM_NEGATIVE = "CONFIRM_NEGATIVE";
    private static final String CONFIRM_POSITIVE = "CONFIRM_POSITIVE";
    private static final String CONFIRM = "CONFIRM";

    private TextView mTvError;
    private EditText mEtInput;
    private RelativeLayout mEtLayout;
    private ImageView mIvClear;

    /**
     * Held in a field rather than in the arguments bundle, so it can be null; both button handlers
     * check it before calling.
     */
    private AlertClickCallback mCallback;

    public static AccountConfirmDialog newInstance(
            final String title, final String content, String negative, String positive, String confirm,
            final AlertClickCallback callback) {
        AccountConfirmDialog dialog = new AccountConfirmDialog();
        // Any argument may be null. A null confirm string means no typed text can ever match,
        // because String.equals(null) is false.
        dialog.mCallback = callback;

        Bundle args = new Bundle();
        args.putString(CONFIRM_TITLE, title);
        args.putString(CONFIRM_CONTENT, content);
        args.putString(CONFIRM_NEGATIVE, negative);
        args.putString(CONFIRM_POSITIVE, positive);
        args.putString(CONFIRM, confirm);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public View getContentView() {
        final Activity activity = getActivity();
        // Returns null when the activity is gone or there are no arguments; in the second case the
        // dialog is also dismissed.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return null;
        }

        Bundle args = getArguments();
        if (args == null) {
            dismiss();
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(Res.getLayoutId(activity, "tds_alert_confirm_content"), null, false);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width matches the parent, while height is fixed to ALERT_DIALOG_CONTENT_HEIGHT dp
        // converted to pixels, replacing the WRAP_CONTENT given to the constructor.
        textViewParams.height = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_CONTENT_HEIGHT);
        content.setLayoutParams(textViewParams);

        TextView tvTitle = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_title"));
        tvTitle.setText(args.getString(CONFIRM_TITLE));

        TextView tvContent = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_content"));
        tvContent.setText(args.getString(CONFIRM_CONTENT));

        mEtInput = content.findViewById(Res.getViewId(activity, "et_alert_confirm"));

        mIvClear = content.findViewById(Res.getViewId(activity, "iv_input_clear"));
        // This handler uses mTvError and mEtLayout, which are assigned a few lines below. It runs
        // only on a later click, by which time both are set.
        mIvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null empties the field, which fires onTextChanged and hides the clear
                // icon; the error text and the normal background are reset as well.
                mEtInput.setText(null);
                mTvError.setVisibility(View.INVISIBLE);
                mEtLayout.setBackground(ContextCompat.getDrawable(activity, Res.getDrawable(activity, "tds_alert_negative_bg")));
            }
        });

        mTvError = content.findViewById(Res.getViewId(activity, "tv_alert_input_error"));
        mTvError.setText(Res.getStringValue(activity, "tds_input_error"));

        mEtLayout = content.findViewById(Res.getViewId(activity, "rl_input_layout"));

        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon shows only while the input holds text. Typing one character
                // reveals it, and deleting back to empty hides it with GONE, so it takes no space.
                mIvClear.setVisibility(mEtInput.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return content;
    }

    @Override
    public Event leftEvent() {
        // The left button never checks the input; it notifies the callback if one exists and
        // always dismisses.
        return new Event(getArguments().getString(CONFIRM_NEGATIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onLeftClick();
                }
                dismiss();
            }
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(getArguments().getString(CONFIRM_POSITIVE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }

                String inputString = mEtInput.getText().toString();
                // The comparison is exact and case-sensitive, with no trimming. If the confirm
                // text is "DELETE", typing "delete" or "DELETE " fails.
                if (inputString.equals(getArguments().getString(CONFIRM))) {
                    if (mCallback != null) {
                        mCallback.onRightClick();
                    }
                    mTvError.setVisibility(View.INVISIBLE);
                    mEtLayout.setBackground(ContextCompat.getDrawable(activity, Res.getDrawable(activity, "tds_alert_negative_bg")));
                    dismiss();
                } else {
                    // On a mismatch the dialog stays open, and the error text and error background
                    // remain until the clear icon is tapped or a match is entered.
                    mTvError.setVisibility(View.VISIBLE);
                    mEtLayout.setBackground(ContextCompat.getDrawable(activity, Res.getDrawable(activity, "tds_alert_input_error")));
                }
            }
        });
    }

    @Override
    public int[] getLayoutParams() {
        // Returns {width, height} in pixels from the ALERT_DIALOG dp constants; if the activity is
        // gone, both entries stay 0.
        int[] layoutParams = new int[2];
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return layoutParams;
        }

        layoutParams[0] = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_WIDTH);
        layoutParams[1] = Res.dip2px(activity, AccountConstants.ALERT_DIALOG_HEIGHT);
        return layoutParams;
    }
}
