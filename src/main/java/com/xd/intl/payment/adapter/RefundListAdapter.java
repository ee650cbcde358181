/*
 * Shows a RecyclerView list of RefundDetails as cards and reports repay taps through a
 * PublishSubject. getItemViewType picks a card type from each entry's platform and position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the holder
 * class to a render method. The list is shared state that updateRefundDetailsList and removeItem
 * change, and both then call notifyDataSetChanged. bindSubject must run before any repay view is
 * clicked, since both click listeners call onNext on the subject.
 */
package com.xd.intl.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.common.R;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.constant.Constants.PLATFORM;
import com.xd.intl.payment.constant.Constants.RepaymentStatus;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.models.RepayAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RefundListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before data arrives; the constructor and
     * updateRefundDetailsList store the caller's own list rather than a copy, so removeItem also
     * removes from that caller's list.
     */
    List<RefundDetails> data = new ArrayList<>();

    /**
     * Set only through bindSubject; the repay click listeners push RepayAction items into it.
     */
    private PublishSubject<RepayAction> eventsSubject;

    public void bindSubject(PublishSubject<RepayAction> subject){
        this.eventsSubject = subject;
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; any id other
     * than 1 or 2 falls through to the single iOS layout.
     */
    public static int ANDROID_REFUND_CARD = 1;
    public static int IOS_REFUND_CARD = 2;
    public static int SINGLE_IOS_REFUND_CARD = 3;

    public RefundListAdapter() {
    }

    public RefundListAdapter(List<RefundDetails> refundDetailsList) {
        this.data = refundDetailsList;
    }

    /**
     * Scans in list order for the first entry whose tradeNo equals orderInfo.orderId
     * (Objects.equals, so two null ids also match), removes only that entry, and redraws the whole
     * list even when nothing matched.
     */
    public void removeItem(XDGOrderInfo orderInfo) {
        RefundDetails targetItem = null;
        for (RefundDetails refundDetails : data) {
            if (Objects.equals(refundDetails.tradeNo, orderInfo.orderId)) {
                targetItem = refundDetails;
                break;
            }
        }
        if (targetItem != null) {
            data.remove(targetItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in the given list by reference and redraws everything; the size is logged after the
     * refresh.
     */
    public void updateRefundDetailsList(List<RefundDetails> refundDetailsList) {
        data = refundDetailsList;
        notifyDataSetChanged();
        TDSLogger.i("data size:" + data.size());
    }

    /**
     * Only an iOS entry at position 0 gets SINGLE_IOS_REFUND_CARD, iOS entries further down get
     * IOS_REFUND_CARD, and every other platform, web (3) included, gets ANDROID_REFUND_CARD. For
     * example platforms [1, 2, 1] give types [3, 1, 2].
     */
    @Override
    public int getItemViewType(int position) {
        RefundDetails refundDetails = data.get(position);
        if (refundDetails.platform == PLATFORM.IOS) {
            if (position == 0) {
                TDSLogger.i("getItemViewType: SINGLE_IOS_REFUND_CARD");
                return SINGLE_IOS_REFUND_CARD;
            }
            return IOS_REFUND_CARD;
        } else {
            return ANDROID_REFUND_CARD;
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself; each
     * view type has its own layout and holder class.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ANDROID_REFUND_CARD) {
            return new RefundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tds_itemview_refund_product, parent, false));
        } else if (viewType == IOS_REFUND_CARD) {
            return new IOSRefundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tds_itemview_ios_refund_remind, parent, false));
        } else {
            TDSLogger.i("onCreateViewHolder: SINGLE_IOS_REFUND_CARD");
            return new SingleIOSRefundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tds_itemview_single_ios_refund_remind, parent, false));
        }
    }

    /**
     * Dispatches on the holder class that onCreateViewHolder made for this position's view type;
     * both iOS cards ignore the entry and show only the fixed tip string.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RefundDetails refundDetails = data.get(position);
        if (holder instanceof RefundViewHolder) {
            renderAndroidRefundCard((RefundViewHolder) holder, refundDetails);
        } else if (holder instanceof IOSRefundViewHolder) {
            renderIOSRefundRemindCard((IOSRefundViewHolder) holder);
        } else {
            TDSLogger.i("onBindViewHolder: SINGLE_IOS_REFUND_CARD");
            renderSingleIOSRefundRemindCard((SingleIOSRefundViewHolder) holder);
        }
    }

    private void renderSingleIOSRefundRemindCard(SingleIOSRefundViewHolder holder) {
        holder.iosRemindTextView.setText(Res.getStringValue(holder.itemView.getContext(), "tds_refund_ios_pay_tip"));
    }

    private void renderIOSRefundRemindCard(IOSRefundViewHolder holder) {
        holder.iosRemindTextView.setText(Res.getStringValue(holder.itemView.getContext(), "tds_refund_ios_pay_tip"));
    }


    /**
     * Fills order id and price, then shows the repay action only when supplyStatus is
     * RepaymentStatus.REFUND (1); any other status, such as SUPPLYING (5), hides it with GONE.
     */
    private void renderAndroidRefundCard(RefundViewHolder holder, RefundDetails refundDetails) {
        holder.orderIdTextView.setText(String.valueOf(refundDetails.tradeNo));
        holder.priceTextView.setText(refundDetails.price);
        if (RepaymentStatus.REFUND == refundDetails.supplyStatus) {
            holder.repayTextView.setText(Res.getStringValue(holder.itemView.getContext(), "tds_refund_action"));
            holder.repayTextView.setVisibility(View.VISIBLE);
        } else {
            holder.repayTextView.setVisibility(View.GONE);
        }
        // The listeners are set on every bind; the FrameLayout around the action fires only for
        // entries that can be repaid.
        holder.repayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No status check is needed here because the text view is GONE unless the entry is
                // REFUND. Each bind replaces the listener, so a recycled view emits the entry it
                // currently shows.
                eventsSubject.onNext(new RepayAction(refundDetails));
            }
        });
        holder.repayFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RepaymentStatus.REFUND == refundDetails.supplyStatus) {
                    eventsSubject.onNext(new RepayAction(refundDetails));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up the card's views once per inflated view so every later bind reuses them.
     */
    private static class RefundViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdTextView;
        TextView priceTextView;
        TextView repayTextView;
        FrameLayout repayFrameLayout;

        public RefundViewHolder(@NonNull View itemView) {
            super(itemView);
            orderIdTextView = itemView.findViewById(R.id.orderIdTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            repayTextView = itemView.findViewById(R.id.repayTextView);
            repayFrameLayout = itemView.findViewById(R.id.repayFrameLayout);
        }
    }

    private static class IOSRefundViewHolder extends RecyclerView.ViewHolder {
        TextView iosRemindTextView;

        public IOSRefundViewHolder(@NonNull View itemView) {
            super(itemView);
            iosRemindTextView = itemView.findViewById(R.id.iosRefundRemindTextView);
        }
    }

    /**
     * Uses the same view id as IOSRefundViewHolder, but inside its own layout.
     */
    public static class SingleIOSRefundViewHolder extends RecyclerView.ViewHolder {

        TextView iosRemindTextView;

        public SingleIOSRefundViewHolder(@NonNull View itemView) {
            super(itemView);
            iosRemindTextView = itemView.findViewById(R.id.iosRefundRemindTextView);
        }
    }
}
