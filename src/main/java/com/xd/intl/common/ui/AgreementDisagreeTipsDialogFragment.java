/*
 * Shows a full-screen dialog over the agreement dialog after the user declines, with a scrollable
 * tip and two buttons. The exit button ends the whole process with System.exit(0). The back button
 * dismisses only this dialog, returning the user to the agreement dialog still shown underneath.
 */
package com.xd.intl.common.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.intl.common.R;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.SafeDialogFragment;

public class AgreementDisagreeTipsDialogFragment extends SafeDialogFragment implements View.OnClickListener {

    /**
     * Fragment tag used when AgreementDialogFragment shows this dialog.
     */
    public static final String TAG = "AgreementDisagreeTipsDialogFragment";
    private TextView tvTips;
    private TextView btnDisagree;
    private TextView btnCheckProtocol;

    public static AgreementDisagreeTipsDialogFragment newInstance() {
        return new AgreementDisagreeTipsDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agreement_disagree_tips, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        convertData();
    }

    @Override
    public void onStart() {
        setupDialogFullScreen();
        super.onStart();
    }

    private void convertData() {

    }

    private void initView(View view) {
        tvTips = view.findViewById(R.id.tv_tips);
        btnDisagree = view.findViewById(R.id.btn_disagree);

        btnCheckProtocol = view.findViewById(R.id.btn_check_protocol);
        tvTips.setText(Res.getStringValue(getActivity(), "xdg_decline_agreement_tips"));
        btnDisagree.setText(Res.getStringValue(getActivity(), "xdg_common_exit_game"));
        btnCheckProtocol.setText(Res.getStringValue(getActivity(), "xdg_common_back"));
        // Lets a long tip text scroll inside its own TextView.
        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Both buttons share this fragment as their listener, and onClick tells them apart.
        btnDisagree.setOnClickListener(this);
        btnCheckProtocol.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches by view reference; a click from any other view does nothing.
        if (v == btnDisagree) {
            //退出App
            System.exit(0);
        } else if (v == btnCheckProtocol) {
            //回到上一个隐私协议界面
            dismissAllowingStateLoss();
        }
    }
}
