package com.xd.intl.payment.ui.repay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.reactor.subjects.PublishSubject;
import com.taptap.reactor.subscriptions.CompositeSubscription;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.SafeDialogFragment;
import com.xd.intl.payment.R;
import com.xd.intl.payment.adapter.RefundListAdapter;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.constant.Constants;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.RefundDetailsWrapper;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.RepayAction;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The user's refunded orders. It fetches the list itself, repays a row through the Google Play
 * purchase flow (order type 1, the refund's trade number) and drops each repaid row. The
 * callback hears once, when the list is empty or the dialog closes.
 */
public class RepayProductListDialogFragment extends SafeDialogFragment {

    public static final String TAG = RepayProductListDialogFragment.class.getSimpleName();

    private static final String COUNTRY_OR_REGION = "COUNTRY_OR_REGION";

    private static final int ORDER_TYPE_REFUND = 1;

    public interface RepayCompleteCallback {
        void onComplete();
    }

    private final RefundListAdapter refundListAdapter = new RefundListAdapter();

    private final PublishSubject<RepayAction> repayActionSubject = PublishSubject.create();

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private RepayCompleteCallback repayCompleteCallback;

    private boolean listLoaded;

    /**
     * Each order handed to the purchase flow, with the copy that keeps the refund's trade number.
     */
    private final Map<XDGOrderInfo, XDGOrderInfo> repayingOrders = new IdentityHashMap<>();

    public static RepayProductListDialogFragment newInstance(String countryOrRegion) {
        RepayProductListDialogFragment fragment = new RepayProductListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(COUNTRY_OR_REGION, countryOrRegion);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Orders whose upload succeeded on a later retry (the legacy order retry) leave the list
     * through this subject.
     */
    public void bindUpdateRepaySubject(PublishSubject<XDGOrderInfo> updateRepaySubject) {
        subscriptions.add(updateRepaySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<XDGOrderInfo>() {
                    @Override
                    public void call(XDGOrderInfo orderInfo) {
                        XDGOrderInfo repayOrderInfo = repayingOrders.remove(orderInfo);
                        removeRepaidItem(repayOrderInfo != null ? repayOrderInfo : orderInfo);
                    }
                }));
    }

    public void setRepayCompleteCallback(RepayCompleteCallback repayCompleteCallback) {
        this.repayCompleteCallback = repayCompleteCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tds_repay_product_list_dialog, container, false);
        view.findViewById(R.id.repayCloseImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // The subject is bound before the adapter can draw a row, so no click finds it empty.
        refundListAdapter.bindSubject(repayActionSubject);
        RecyclerView recyclerView = view.findViewById(R.id.repayRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(refundListAdapter);
        subscriptions.add(repayActionSubject.subscribe(new Action1<RepayAction>() {
            @Override
            public void call(RepayAction repayAction) {
                repay(repayAction.refundDetails);
            }
        }));
        fetchRefundList();
        return view;
    }

    private void fetchRefundList() {
        subscriptions.add(TDSGlobalPaymentComponent.getInstance()
                .fetchRefundList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RefundDetailsWrapper>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        TDSLogger.e("fetch repay list failed: " + e.getMessage());
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onNext(RefundDetailsWrapper refundDetailsWrapper) {
                        listLoaded = true;
                        refundListAdapter.updateRefundDetailsList(refundDetailsWrapper.refundDetailsList);
                        dismissIfEmpty();
                    }
                }));
    }

    /**
     * Only a repayable row (supply status 1) starts a purchase; the whole row also sends clicks.
     */
    private void repay(RefundDetails refundDetails) {
        if (refundDetails.supplyStatus != Constants.RepaymentStatus.REFUND) {
            return;
        }
        XDGOrderInfo orderInfo = new XDGOrderInfo(refundDetails.tradeNo, refundDetails.productId, "", "", "",
                ORDER_TYPE_REFUND, 0, refundDetails.outTradeNo, false);
        // The purchase flow writes its new trade number into orderInfo; the copy keeps the
        // refund's, which the adapter matches.
        final XDGOrderInfo repayOrderInfo = (XDGOrderInfo) orderInfo.clone();
        repayingOrders.put(orderInfo, repayOrderInfo);
        XDGPaymentCallback<Object> callback = new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object data) {
                TDSLogger.i("repay " + repayOrderInfo.orderId + ": " + result.code + " " + result.debugMessage);
                if (result.code == 0) {
                    repayingOrders.remove(originOrderInfo);
                    removeRepaidItem(repayOrderInfo);
                }
            }
        };
        callback.fillOrderInfo(orderInfo);
        TDSGlobalPaymentComponent.getInstance().startPaymentProcess(getActivity(), refundDetails.productId, callback);
    }

    private void removeRepaidItem(XDGOrderInfo orderInfo) {
        refundListAdapter.removeItem(orderInfo);
        dismissIfEmpty();
    }

    private void dismissIfEmpty() {
        if (listLoaded && refundListAdapter.getItemCount() == 0) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        subscriptions.clear();
        if (repayCompleteCallback != null) {
            RepayCompleteCallback callback = repayCompleteCallback;
            repayCompleteCallback = null;
            callback.onComplete();
        }
    }
}
