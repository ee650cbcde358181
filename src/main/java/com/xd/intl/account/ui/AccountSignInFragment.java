/*
 * Shows the sign-in choices as a full-window dialog that cannot be cancelled. The login entries
 * config travels in the arguments bundle. The result callback is kept in a field and handed to the
 * presenter that onViewCreated builds. The presenter receives the config through
 * filterLoginEntries, and the AccountSignInView methods (showSignIn, showToast, dismissSignIn) are
 * the calls it can make back. onStart styles the window and resets the presenter's login status on
 * every start, and onDestroy detaches the view again.
 */
package com.xd.intl.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.widgets.image.TdsImage;
import com.xd.intl.account.base.AccountConstants;
import com.xd.intl.account.base.AccountContract;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.impl.AccountSignInPresenterImpl;
import com.xd.intl.account.utils.LoginEntriesHelper;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.net.rest.SkynetInitiator;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.HoloThemeHelper;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.SafeDialogFragment;
import com.xd.intl.common.widget.TDSToastManager;

import java.util.List;
import java.util.Objects;

/**
 * Acts as the view half of the sign-in contract; taps on login buttons go to mPresenter.login with
 * the entry type that built the button.
 */
public class AccountSignInFragment extends SafeDialogFragment implements AccountContract.AccountSignInView {
    public static final String TAG = AccountSignInFragment.class.getSimpleName();
    private AccountContract.AccountSignInPresenter mPresenter;
    private LinearLayout mLLVerLoginLayout;
    private LinearLayout mLLHorLoginLayout;
    private LinearLayout mLLLogoLayout;

    private CallbackStub<XDGUser> mCallback;
    private XDConfig xdConfig;

    private TextView mTvVersion;
    /**
     * Uptime stamps of the last five version-label taps, oldest first; null until the first tap
     * and again after each detected burst.
     */
    private long[] mHits = null;
    private boolean mShow = false;

    /**
     * The config goes into the arguments, but the callback is only set on the field, so it is
     * present on the instance this method returns.
     */
    public static AccountSignInFragment newInstance(LoginEntriesConfig loginEntriesConfig,
                                                    CallbackStub<XDGUser> callback) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountConstants.LOGIN_ENTRY_KEY, loginEntriesConfig);
        AccountSignInFragment fragment = new AccountSignInFragment();
        fragment.setArguments(bundle);
        fragment.setCallback(callback);
        return fragment;
    }

    private void setCallback(CallbackStub<XDGUser> callback) {
        mCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws NullPointerException if the fragment is not attached to an activity when the view
        // is inflated.
        return inflater.inflate(Res.getLayoutId(Objects.requireNonNull(getActivity()), "tds_account_sign_in_dialog"),
                             container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Any missing piece skips all window styling and the login-status reset below.
        if (dialog == null || getActivity() == null || getActivity().getWindowManager() == null ||
            dialog.getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Lets the window extend into the display cutout; the mode exists only from API
                // 28, so older devices skip it and its setAttributes call.
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Swaps the default window background for a transparent one, so only the inflated layout
        // is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setLayout replaces the MATCH_PARENT size set above, so the window ends up a fixed dp
        // width and as tall as its content.
        dialog.getWindow().setLayout(Res.dip2px(getActivity(), AccountConstants.LOGIN_DIALOG_LAND_WIDTH), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        // With outside taps and back both disabled, the dialog closes only through dismiss, as in
        // dismissSignIn.
        dialog.setCancelable(false);
        HoloThemeHelper.fixHoloDialogBlueLine(dialog);

        // Runs on every start, not just the first; mPresenter is null here when onViewCreated
        // returned early for a dead activity.
        if (mPresenter != null) {
            mPresenter.resetLoginStatus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // A dead activity leaves no presenter and no bound views, which is why onStart and
        // onDestroy check mPresenter for null.
        if (ActivityUtils.isActivityNotAlive(activity))
            return;
        Bundle bundle = getArguments();
        mPresenter = new AccountSignInPresenterImpl(activity, mCallback);
        mPresenter.attachView(this);
        // Arguments must come from newInstance; without them requireNonNull throws.
        initView(view, Objects.requireNonNull(bundle));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mPresenter is set only in onViewCreated, and only when that step ran with a live
        // activity.
        if (mPresenter != null) {
            mPresenter.unAttachView();
        }
    }

    /**
     * Binds the three containers and the version label, then gives the presenter the config before
     * the distribution logos are drawn.
     */
    private void initView(View rootView, Bundle bundle) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return;
        if (rootView == null)
            return;
        mLLVerLoginLayout = rootView.findViewById(Res.getViewId(activity, "ll_login_entries_layout"));
        mLLHorLoginLayout = rootView.findViewById(Res.getViewId(activity, "ll_login_entries_cir_layout"));
        mLLLogoLayout = rootView.findViewById(Res.getViewId(activity, "ll_login_dis_layout"));

        mTvVersion = rootView.findViewById(Res.getViewId(activity, "tv_version"));
        mTvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisplaySettingButton();
            }
        });
        // getParcelable yields null if the key is absent, and that null is passed on as is.
        mPresenter.filterLoginEntries(bundle.getParcelable(AccountConstants.LOGIN_ENTRY_KEY));

        // Must run before showDistributionLogo, which reads gameLogos from this field without a
        // null check on the config itself.
        xdConfig = XDConfigManager.getInstance().getXdConfig();
        showDistributionLogo();
    }

    @Override
    public void showToast(String message) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return;
        TDSToastManager.instance().showShortMessage(activity, message);
    }

    @Override
    public void showSignIn(List<LoginEntryType> baseLoginEntryList) {

        // Null or empty input leaves both entry layouts untouched.
        if (baseLoginEntryList == null || baseLoginEntryList.size() <= 0) {
            return;
        }
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return;
        LinearLayout.LayoutParams paramsVer = (LinearLayout.LayoutParams) mLLVerLoginLayout.getLayoutParams();
        // With VER_LOGIN_COUNT entries or fewer, the vertical block is centred; with more, it
        // keeps its gravity and gets a top margin instead.
        if (baseLoginEntryList.size() <= AccountConstants.VER_LOGIN_COUNT) {
            paramsVer.gravity = Gravity.CENTER;
        } else {
            paramsVer.topMargin = Res.dip2px(activity, AccountConstants.VER_LOGIN_MARGIN_TOP);
        }
        mLLVerLoginLayout.setLayoutParams(paramsVer);
        // The first two entries are shown as vertical buttons, the rest go to the horizontal row
        int i = 0;
        // i outlives the loop so its final value, min(size, VER_LOGIN_COUNT), becomes the start
        // index of the horizontal row; e.g. with a count of 2 and 5 entries, i ends at 2 and
        // entries 2 to 4 go horizontal.
        for (i = 0; i < baseLoginEntryList.size() && i < AccountConstants.VER_LOGIN_COUNT; i++) {
            // Copied into a final local so each listener logs in with its own entry rather than
            // the loop's last.
            final LoginEntryType type = baseLoginEntryList.get(i);
            mLLVerLoginLayout.addView(LoginEntriesHelper.createLoginVerView(activity, type, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.login(type);
                }
            }));
        }

        reArrangeHorizontalLayout(activity, i, baseLoginEntryList);
    }

    /**
     * Starts at index i, the first entry not placed vertically; if i already equals the size, the
     * row is just cleared.
     */
    private void reArrangeHorizontalLayout(final Activity activity, int i, List<LoginEntryType> baseLoginEntryList) {
        // Clearing first means a repeated call rebuilds the row instead of appending to it.
        mLLHorLoginLayout.removeAllViews();
        for (; i < baseLoginEntryList.size(); i++) {
            final LoginEntryType type = baseLoginEntryList.get(i);
            mLLHorLoginLayout.addView(LoginEntriesHelper.createLoginHorView(activity, baseLoginEntryList.get(i),
                                                                            new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    mPresenter.login(type);
                                                                                }
                                                                            }));
        }
    }

    @Override
    public void showDistributionLogo() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity))
            return;
        // A null logo list shows no logos; an empty one adds nothing either.
        if (xdConfig.gameLogos == null) return;
        for (String url : xdConfig.gameLogos) {
            ImageView imageView = new ImageView(activity);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(Res.dip2px(activity, AccountConstants.LOGO_WIDTH), Res.dip2px(activity, AccountConstants.LOGO_HEIGHT));
            // Each logo gets 20 dp on both sides, so neighbouring logos sit 40 dp apart.
            params.leftMargin = Res.dip2px(activity, 20);
            params.rightMargin = Res.dip2px(activity, 20);
            imageView.setLayoutParams(params);
            TdsImage.get(activity).load(url).into(imageView);
            mLLLogoLayout.addView(imageView);
        }
    }

    @Override
    public void dismissSignIn() {
        // The only close path, since onStart disables cancel by back or outside tap.
        dismiss();
    }

    // Five taps within three seconds reveal the version label
    public void onDisplaySettingButton() {
        if (mHits == null) {
            mHits = new long[5];
        }
        // Shifts the stamps one slot left, dropping the oldest, so the newest tap lands in the
        // last slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Compares now with the stamp from four taps earlier; taps at 0, 500, 1000, 1500 and 2000
        // ms give 2000 ≤ 3000 and trigger. Unfilled slots hold 0, and uptime counts from boot, so
        // fewer than five taps do not trigger once the device has been up over three seconds.
        if (SystemClock.uptimeMillis() - mHits[0] <= 3000) {
            // Dropping the array makes the next reveal need five fresh taps.
            mHits = null;
            mShow = !mShow;
            mTvVersion.setVisibility(View.VISIBLE);
            mTvVersion.setText(SkynetInitiator.SDK_VERSION_NAME);
        }
    }

}
