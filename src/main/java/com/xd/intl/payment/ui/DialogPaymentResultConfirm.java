package com.xd.intl.payment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.xd.intl.common.base.AbstractSubscriber;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.AbstractAlertDialog;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.constant.Constants;
import com.xd.intl.payment.entities.InlineWebPayResultInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.wallet.XDGPaymentResult;

/**
 * Asks, after the inline web pay closes, whether the payment was finished. "Not yet" answers a
 * cancel; "Finished" queries the order status from the server and answers by it.
 */
public class DialogPaymentResultConfirm extends AbstractAlertDialog {

    private static final String KEY_TRADE_NUMBER = "key_for_trade_number";

    private XDGPaymentCallback<Object> paymentCallback;

    public static DialogPaymentResultConfirm newInstance(String tradeNo, XDGPaymentCallback<Object> paymentCallback) {
        DialogPaymentResultConfirm fragment = new DialogPaymentResultConfirm();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TRADE_NUMBER, tradeNo);
        fragment.setArguments(bundle);
        fragment.paymentCallback = paymentCallback;
        return fragment;
    }

    @Override
    public View getContentView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return null;
        }
        View content = LayoutInflater.from(activity).
                inflate(Res.getLayoutId(activity, "tds_promotion_exchange_content"), null, false);
        TextView titleTextView = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_title"));
        titleTextView.setText(Res.getStringValue(activity, "tds_payment_result_confirm_title"));
        TextView messageTextView = content.findViewById(Res.getViewId(activity, "tv_alert_confirm_content"));
        messageTextView.setText(Res.getStringValue(activity, "tds_payment_result_confirm_content"));
        return content;
    }

    @Override
    public Event leftEvent() {
        return new Event(Res.getStringValue(getActivity(), "tds_payment_result_not_finished"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(new XDGPaymentResult(1, "payment cancelled"), null);
            }
        });
    }

    @Override
    public Event rightEvent() {
        return new Event(Res.getStringValue(getActivity(), "tds_payment_result_finished"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrderStatus();
            }
        });
    }

    /**
     * No size of its own: the dialog wraps its content.
     */
    @Override
    public int[] getLayoutParams() {
        return null;
    }

    private void queryOrderStatus() {
        TDSToastManager.instance().showLoading(getActivity());
        TDSGlobalPaymentComponent.getInstance().queryOrderStatus(getArguments().getString(KEY_TRADE_NUMBER))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractSubscriber<>(new CallbackStub<InlineWebPayResultInfo>() {
                    @Override
                    public void onCallback(InlineWebPayResultInfo info, XDGError error) {
                        TDSToastManager.instance().dismiss();
                        if (error != null || info == null) {
                            answer(new XDGPaymentResult(-1, "query order status error: "
                                    + (error == null ? "no result" : error.getMessage())), null);
                        } else if (info.status == Constants.OrderStatus.STATUS_SUCCESS) {
                            answer(new XDGPaymentResult(0, "payment completed."), info);
                        } else if (info.status == Constants.OrderStatus.STATUS_CANCELED) {
                            answer(new XDGPaymentResult(1, "payment cancelled"), info);
                        } else if (info.status == Constants.OrderStatus.STATUS_FAILED) {
                            answer(new XDGPaymentResult(-1, "payment failed"), info);
                        } else {
                            // Created or waiting: the order has not been paid yet.
                            answer(new XDGPaymentResult(2, "payment not completed yet"), info);
                        }
                    }
                }));
    }

    private void answer(XDGPaymentResult result, InlineWebPayResultInfo info) {
        if (paymentCallback != null) {
            paymentCallback.onPaymentCallbackReal(result, info);
        }
        dismissAllowingStateLoss();
    }
}
