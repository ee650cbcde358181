/*
 * Shows a full-screen account security dialog: the signed-in account and its ID, one row per login
 * entry with a bind or unbind action, and an account delete action. It implements the
 * AccountSafeView callbacks and sends all loading, binding, unbinding and deletion to an
 * AccountSafePresenter. The presenter is created and attached in onViewCreated, before initView,
 * because initView starts the first load. It is detached in onDestroy. The rows are kept in the
 * same order as mAccountBindBeanList and are tagged with their entry name, so single rows can be
 * found and replaced later. Each unbind and delete passes through two dialogs before the presenter
 * is called.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.impl.AccountSafePresenterImpl;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.NetworkStatusHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.AbstractAlertDialog;
import com.xd.intl.common.widget.SafeDialogFragment;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.List;

import tds.androidx.core.content.ContextCompat;

/**
 * 安全中心界面
 *
 */
public class AccountSafeFragment extends SafeDialogFragment implements AccountContract.AccountSafeView {

    public static final String TAG = AccountSafeFragment.class.getSimpleName();

    /**
     * Index from which showBindAccount clears old rows; with 0, every child of the bind container
     * counts as a row and all of them are removed.
     */
    private static final int BIND_VIEW_START = 0;

    public static AccountSafeFragment newInstance() {
        return new AccountSafeFragment();
    }

    private TextView mTvCurrentAccount;

    private TextView mTvToken;

    private TextView mDeleteView;

    private View mDeleteViewDivider;

    private LinearLayout mLLBindContainer;

    /**
     * The last list given to showBindAccount, kept in the same order as the container's rows;
     * updateBindAccountStatus replaces entries by row index and isLastBindAccount counts its bound
     * entries.
     */
    private List<AccountBindBean> mAccountBindBeanList;

    private View mErrorView;

    private TextView mTvErrorMessage;

    private ClipboardManager mClipboardManager;

    private AccountContract.AccountSafePresenter mPresenter;

    /**
     * The presenter's last answer on whether deletion is offered; isLastBindAccount reads it when
     * an unbind is tapped.
     */
    private boolean isDeleteCurrentAccountButtonVisible;

    private LinearLayout llRootContainer;

    /**
     * The four fields below hold the root container's own padding from the layout, with -1 meaning
     * not yet read, so cutout insets are added to the base value and never stacked onto earlier
     * results.
     */
    private int rootContainerPaddingLeft = -1;

    private int rootContainerPaddingTop = -1;

    private int rootContainerPaddingRight = -1;

    private int rootContainerPaddingBottom = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so that the frameless style is already set when the dialog is built.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is looked up by name at runtime; attachToRoot is false because the dialog
        // fragment adds the view itself.
        int layoutId = Res.getLayoutId(getActivity(), "tds_account_safe_fragment");
        return inflater.inflate(layoutId, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before initView, which calls mPresenter.load() and sets up the error view's
        // retry click that uses the presenter.
        mPresenter = new AccountSafePresenterImpl(getActivity());
        mPresenter.attachView(this);

        initView(view, getArguments());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a fragment destroyed before onViewCreated ran; the clipboard
        // manager is fetched again on the next copy.
        if (mPresenter != null) {
            mPresenter.unAttachView();
        }

        mClipboardManager = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, because the dialog window and its attributes exist only once the
        // dialog has been created.
        resetWindowAttribute();
    }

    private void resetWindowAttribute() {
        Dialog dialog = getDialog();
        // Stretches the dialog window over the whole screen with a transparent background, so only
        // the inflated layout's own background is drawn.
        if (dialog != null && getActivity() != null && getActivity().getWindowManager() != null
                && dialog.getWindow() != null) {
            //全屏展示
            WindowManager.LayoutParams params = dialog.getWindow()
                    .getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (getDialog() != null && getDialog().getWindow() != null) {
                Window window = getDialog().getWindow();
                View decorView = window.getDecorView();
                // Short-edges cutout mode exists from Android P on; it lets content reach into the
                // cutout area, and adaptNotchScreenAndroidP then pads it back out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(params);
                }
                // Lets the content be laid out behind the status bar, while FLAG_FULLSCREEN below
                // hides the bar.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            dialog.getWindow()
                    .setAttributes(params);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    private void initView(View rootView, Bundle arguments) {
        Activity activity = getActivity();

        // Returns before touching any views if the host activity is gone, so no listeners are set
        // and no load is started.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Back and close both just dismiss the dialog.
        View backImageView = rootView.findViewById(Res.getViewId(activity, "iv_safe_back"));
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        View closeView = rootView.findViewById(Res.getViewId(activity, "iv_safe_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView titleTextView = rootView.findViewById(Res.getViewId(activity, "tv_safe_title"));
        titleTextView.setText(Res.getStringValue(activity, "tds_account_safe_info"));
        TextView tvSafeAccount = rootView.findViewById(Res.getViewId(activity, "tv_safe_account"));
        tvSafeAccount.setText(Res.getStringValue(activity, "tds_account_info"));

        mTvCurrentAccount = rootView.findViewById(Res.getViewId(activity, "tv_safe_current_login"));

        mTvToken = rootView.findViewById(Res.getViewId(activity, "tv_safe_current_login_info"));

        mDeleteView = rootView.findViewById(Res.getViewId(activity, "tv_account_safe_delete"));
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDeleteAccountDialog();
            }
        });
        mDeleteView.setText(Res.getStringValue(activity, "tds_delete_account"));

        // Tapping the error view retries the full load, which is the only retry path after
        // showError.
        mErrorView = rootView.findViewById(Res.getViewId(activity, "ic_error"));
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.load();
            }
        });
        mTvErrorMessage = rootView.findViewById(Res.getViewId(activity, "tv_error"));

        mLLBindContainer = rootView.findViewById(Res.getViewId(activity, "ll_bind_container"));
        TextView tvAccountBindInfo = rootView.findViewById(Res.getViewId(activity, "tv_bind_title"));
        tvAccountBindInfo.setText(Res.getStringValue(activity, "tds_account_bind_info"));

        mDeleteViewDivider = rootView.findViewById(Res.getViewId(activity, "v_divider_2"));

        llRootContainer = rootView.findViewById(Res.getViewId(activity, "ll_root_container"));
        // Starts the first load once every view field is set, since the callbacks that answer it
        // use those fields.
        mPresenter.load();

        adaptNotchScreenAndroidP();
    }

    /**
     * 安卓刘海屏和水滴屏
     */
    private void adaptNotchScreenAndroidP() {
        // Insets carry DisplayCutout only from Android P on, so older devices keep the layout's
        // padding unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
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

        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The padding is read on the first insets pass only. For example, with a layout
                // left padding of 16 and a left safe inset of 80, each pass sets 96 rather than 96
                // and then 176.
                if (rootContainerPaddingLeft == -1) {
                    calculateRootContainerPadding();
                }

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (null != displayCutout) {
                    llRootContainer.setPadding(displayCutout.getSafeInsetLeft() + rootContainerPaddingLeft,
                            displayCutout.getSafeInsetTop() + rootContainerPaddingTop,
                            displayCutout.getSafeInsetRight() + rootContainerPaddingRight,
                            displayCutout.getSafeInsetBottom() + rootContainerPaddingBottom);

                }

                // Returns the insets unconsumed, so the decor view still handles them in its usual
                // way.
                return insets;
            }
        });
    }

    /**
     * 计算安全中心根容器的 Padding 值
     */
    private void calculateRootContainerPadding() {
        rootContainerPaddingLeft = llRootContainer.getPaddingLeft();
        rootContainerPaddingTop = llRootContainer.getPaddingTop();
        rootContainerPaddingRight = llRootContainer.getPaddingRight();
        rootContainerPaddingBottom = llRootContainer.getPaddingBottom();
    }

    @Override
    public void showCurrentAccountInfo(String accountName, String accountId, boolean isDeleteCurrentAccountButtonVisible) {
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Shows the delete button only when allowed; also stored for isLastBindAccount, which runs
        // later when an unbind is tapped.
        this.isDeleteCurrentAccountButtonVisible = isDeleteCurrentAccountButtonVisible;
        // A successful load also undoes showError: the delete row follows the flag, the error view
        // is hidden and the bind list is shown again.
        controlDeleteViewVisible(isDeleteCurrentAccountButtonVisible ? View.VISIBLE : View.GONE);
        // The guest entry name is replaced by its localized label; accountName must be non-null,
        // since equals is called on it.
        if (accountName.equals(LoginEntryType.GUEST.getName())) {
            accountName = Res.getStringValue(activity, "tds_guest");
        }
        mTvCurrentAccount.setText(String.format("%s（%s）",
                Res.getStringValue(activity, "tds_current_account_prefix"),
                Res.getStringValue(activity, "tds_account_format", accountName)));
        // The listener reads the text when tapped, so it copies whatever ID is shown at that
        // moment, minus its first three characters; the clipboard service is fetched lazily and
        // cached in mClipboardManager.
        mTvToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClipboardManager == null) {
                    mClipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                }
                mClipboardManager.setText(mTvToken.getText().toString().substring(3));
                TDSToastManager.instance().showShortMessage(activity, Res.getStringValue(activity, "tds_copy_success"));
            }
        });
        mTvToken.setText(Res.getStringValue(activity, "tds_current_id", accountId));

        mErrorView.setVisibility(View.GONE);
        mLLBindContainer.setVisibility(View.VISIBLE);

    }

    @Override
    public void showBindAccount(List<AccountBindBean> tokenAccountBindBeans) {
        // Clears all old rows so that a second load rebuilds the list and adds no duplicates; an
        // empty list leaves a visible but empty container.
        if (mLLBindContainer.getChildCount() > BIND_VIEW_START) {
            mLLBindContainer.removeViews(BIND_VIEW_START, mLLBindContainer.getChildCount());
        }

        mAccountBindBeanList = tokenAccountBindBeans;
        for (int i = 0; i < mAccountBindBeanList.size(); i++) {
            AccountBindBean tokenAccountBindBean = mAccountBindBeanList.get(i);
            // Rows are added in list order, which keeps row index i matched to list index i for
            // updateBindAccountStatus.
            mLLBindContainer.addView(constructorBindItemView(tokenAccountBindBean));
        }
        mLLBindContainer.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Builds one row for a login entry: its logo and name, an arrow, and a bind or unbind action
     * whose text, color, visibility and click target all follow the bean's isBind state.
     */
    private View constructorBindItemView(final AccountBindBean tokenAccountBindBean) {
        final Activity activity = getActivity();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        int tdsAccountTypeItemId = Res.getLayoutId(activity, "tds_account_type_item");
        View accountTypeItemView = layoutInflater.inflate(tdsAccountTypeItemId, mLLBindContainer, false);

        int tvAccountItemLogoId = Res.getViewId(activity, "tv_account_item_logo");
        ImageView tvAccountItemLogo = accountTypeItemView.findViewById(tvAccountItemLogoId);

        int tvAccountItemValueId = Res.getViewId(activity, "tv_account_item_value");
        TextView tvAccountItemValue = accountTypeItemView.findViewById(tvAccountItemValueId);

        int tvAccountUnbindId = Res.getViewId(activity, "tv_account_unbind");
        TextView tvAccountUnbind = accountTypeItemView.findViewById(tvAccountUnbindId);

        int ivAccountRightId = Res.getViewId(activity, "iv_right");
        ImageView ivAccountRightImageView = accountTypeItemView.findViewById(ivAccountRightId);

        final String accountType = tokenAccountBindBean.getLoginEntryType()
                .getName();

        tvAccountItemLogo.setImageResource(
                LoginEntriesHelper.getLoginEntryRes(activity, tokenAccountBindBean.getLoginEntryType(), true));
        tvAccountItemValue.setText(Res.getStringValue(activity, "tds_account_format", accountType));

        boolean isBind = tokenAccountBindBean.isBind();

        ivAccountRightImageView.setImageResource(
                isBind ? Res.getDrawable(activity, "tds_account_right_gray") : Res.getDrawable(activity, "tds_account_right"));

        // A null config hides the action for both bound and unbound entries.
        final TDSConfig.BindEntriesConfig bindConfig = tokenAccountBindBean.getAccountBindConfig();

        // Bound entries check canUnBind, unbound entries check canBind; 1 means the action is shown
        boolean canUnBind = isBind ?
                bindConfig == null || bindConfig.canUnBind != 1
                 ? false : true
                : bindConfig == null || bindConfig.canBind != 1 ? false : true;

        int visibility = !canUnBind ? View.GONE : View.VISIBLE;
        tvAccountUnbind.setVisibility(visibility);
        ivAccountRightImageView.setVisibility(visibility);

        tvAccountUnbind.setTextColor(isBind ?
                ContextCompat.getColor(activity, Res.getColor(activity, "tds_font_gray")) :
                ContextCompat.getColor(activity, Res.getColor(activity, "tds_font_black")));

        tvAccountUnbind.setText(isBind ?
                Res.getStringValue(activity, "tds_unbind") :
                Res.getStringValue(activity, "tds_bind"));

        tvAccountUnbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLastBindAccount is checked at tap time, so it uses the newest list and delete
                // flag; unbound entries go straight to the presenter with no confirmation.
                if (tokenAccountBindBean.isBind()) {
                    showUnBindAccountDialog(tokenAccountBindBean, isLastBindAccount());
                } else {
                    mPresenter.handlerBindAccount(tokenAccountBindBean);
                }
            }
        });

        // The tag is the entry name that updateBindAccountStatus matches rows against.
        accountTypeItemView.setTag(accountType);

        return accountTypeItemView;
    }

    @Override
    public void updateBindAccountStatus(AccountBindBean accountBindBean) {
        for (int i = 0; i < mLLBindContainer.getChildCount(); i++) {
            if (mLLBindContainer.getChildAt(i)
                    .getTag()
                    .equals(accountBindBean.getLoginEntryType()
                            .getName())) {
                mLLBindContainer.removeViewAt(i);

                mAccountBindBeanList.set(i, accountBindBean);
                mLLBindContainer.addView(constructorBindItemView(accountBindBean), i);
            }
        }

    }

    @Override
    public void showUnBindAccountDialog(final AccountBindBean accountBindBean, final boolean isLastBindAccount) {
        final Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        String accountType = accountBindBean.getLoginEntryType()
                .getName();

        AccountSimpleContentDialog dialog = AccountSimpleContentDialog
                .newInstance(Res.getStringValue(activity, isLastBindAccount ? "tds_delete_account_sure_title" : "tds_unbind_account_title"),
                        isLastBindAccount
                                ? Res.getStringValue(activity, "tds_unbind_delete_content", accountType)
                                : Res.getStringValue(
                                activity,
                                "tds_unbind_content",
                                accountType),
                        Res.getStringValue(activity, isLastBindAccount ? "tds_delete_account_sure" : "tds_unbind_account"),
                        Res.getStringValue(activity, "tds_cancel"), new AbstractAlertDialog.AlertClickCallback() {
                            @Override
                            public void onLeftClick() {
                                showConfirmUnBindAccountDialog(accountBindBean, isLastBindAccount);
                            }

                            @Override
                            public void onRightClick() {

                            }
                        });

        dialog.show(getChildFragmentManager(), AccountSimpleContentDialog.TAG);
    }

    @Override
    public void showConfirmUnBindAccountDialog(final AccountBindBean accountBindBean, final boolean isLastBindAccount) {
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        AccountConfirmDialog dialog = AccountConfirmDialog.newInstance(isLastBindAccount ? Res.getStringValue(
                activity,
                "tds_delete_account") : Res.getStringValue(activity, "tds_unbind_account"), isLastBindAccount
                ? Res.getStringValue(activity, "tds_delete_confirm_content")
                : Res.getStringValue(
                activity,
                "tds_unbind_confirm_Content"), Res.getStringValue(activity, "tds_cancel"), Res.getStringValue(
                activity,
                isLastBindAccount ? "tds_delete_account" : "tds_unbind_account_button"), Res.getStringValue(
                activity,
                isLastBindAccount ? "tds_delete" : "tds_confirm"), new AbstractAlertDialog.AlertClickCallback() {

            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                mPresenter.handlerBindAccount(accountBindBean);
            }
        });

        dialog.show(getChildFragmentManager(), AccountConfirmDialog.TAG);
    }

    @Override
    public void showDeleteAccountDialog() {
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        final AccountSimpleContentDialog dialog = AccountSimpleContentDialog
                .newInstance(Res.getStringValue(activity, "tds_delete_account_title"),
                        Res.getStringValue(activity, "tds_delete_content"),
                        Res.getStringValue(activity, "tds_delete_account_sure"),
                        Res.getStringValue(activity, "tds_cancel"), new AbstractAlertDialog.AlertClickCallback() {

                            @Override
                            public void onLeftClick() {
                                showConfirmDeleteDialog();
                            }

                            @Override
                            public void onRightClick() {

                            }
                        });

        dialog.show(getChildFragmentManager(), AccountSimpleContentDialog.TAG);
    }

    @Override
    public void showConfirmDeleteDialog() {
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        final AccountConfirmDialog dialog = AccountConfirmDialog.newInstance(Res.getStringValue(activity, "tds_delete_account"),
                Res.getStringValue(activity, "tds_delete_confirm_content"),
                Res.getStringValue(activity, "tds_cancel"),
                Res.getStringValue(activity, "tds_delete_account"),
                Res.getStringValue(activity, "tds_delete"), new AbstractAlertDialog.AlertClickCallback() {

                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        mPresenter.deleteAccount();
                    }
                });

        dialog.show(getChildFragmentManager(), AccountConfirmDialog.TAG);
    }

    @Override
    public void returnSignIn() {
        // Only dismisses this dialog; nothing else here leads back to sign-in.
        dismiss();
    }

    @Override
    public void showError(String errorMessage) {
        Activity activity = getActivity();

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // Hides the delete row and the bind list so that only the error view, which retries the
        // load when tapped, is left.
        mErrorView.setVisibility(View.VISIBLE);
        controlDeleteViewVisible(View.GONE);
        mLLBindContainer.setVisibility(View.GONE);

        // When offline, a network retry message replaces the given error text.
        boolean isNetAvailable = NetworkStatusHelper.isNetworkAvailable(activity);
        mTvErrorMessage.setText(isNetAvailable ? errorMessage : Res.getStringValue(activity, "tds_network_error_retry"));
    }

    @Override
    public void showToast(String message) {
        if (ActivityUtils.isActivityNotAlive(getActivity())) {
            return;
        }

        TDSToastManager.instance()
                .showShortMessage(getActivity(), message);
    }

    /**
     * Counts the bound entries in the last loaded list. The result is true only when exactly one
     * is bound and deletion is not offered. For example, two bound gives false, and one bound with
     * the delete button hidden gives true. Needs showBindAccount to have run first.
     */
    private boolean isLastBindAccount() {
        int bindAccount = 0;
        for (AccountBindBean bindBean : mAccountBindBeanList) {
            if (bindBean.isBind()) {
                bindAccount += 1;
            }
        }

        return bindAccount == 1 && !isDeleteCurrentAccountButtonVisible;
    }

    /**
     * Keeps the divider above the delete row shown or hidden together with the row itself.
     */
    private void controlDeleteViewVisible(int visible) {
        mDeleteView.setVisibility(visible);
        mDeleteViewDivider.setVisibility(visible);
    }
}
