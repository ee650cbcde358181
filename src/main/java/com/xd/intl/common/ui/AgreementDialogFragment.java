/*
 * Shows a full-screen agreement dialog that loads the agreement web page and lets the user accept
 * or decline it. The config passed to newInstance is read in onViewCreated before the views are
 * wired, so the region and push flag decide which extra rule row appears and what the agree button
 * requires. Loading shows a loading toast. The web view delegate's completion callback reveals the
 * buttons and rule row, and its error callback shows a tap-to-retry view that calls loadWebView
 * again. Agreeing runs the callback and dismisses the dialog, while declining opens a tips dialog
 * on top.
 */
package com.xd.intl.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.common.utils.UIUtils;
import com.xd.intl.common.R;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.SafeDialogFragment;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.common.widget.WebViewDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class AgreementDialogFragment extends SafeDialogFragment {
    /**
     * Loading toast timeout in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds, passed to
     * showLoading in loadWebView.
     */
    private static final int TIME_OUT = 30 * 1000;
    /**
     * Bundle keys shared by newInstance (writer) and initAgreementConfig (reader).
     */
    private static final String AGREEMENT_FIRST_CHECK = "agreement_first_check";
    private static final String AGREEMENT_CONFIG = "agreement_config";

    /**
     * Kept as true only if there is no arguments Bundle; sent to the page as the firstCheck query
     * parameter.
     */
    private boolean isFirstCheck = true;
    private String agreementUrl;
    private String agreementCountryOrRegion;//协议文本的国家
    private AgreementCallback mAgreementCallback;
    /**
     * Flipped on each tap of the rule row and starts unchecked, so a US user must tick it before
     * agreeing, and the KR push setting is off unless ticked.
     */
    private boolean isSpecialRegionRuleChecked = false;
    private boolean isKRPushServiceSwitchEnable;
    /**
     * Set once in initView from the region. It gates both whether the rule row is revealed after
     * loading and whether the agree click applies the region checks.
     */
    private boolean isSpecialRegionRuleNeedShow = false;//是否显示特殊国家的额外协议，美国的年满18岁，韩国的推送开关

    private LinearLayout llSpecialRegionRule, llErrorView, llBottomButton;//韩国推送开关，美国是否满18岁
    private TextView tvRuleTxt, btnDisagree, btnAgree;
    private ImageView ivRuleCheck;
    private TDSWebView webAgreementContainer;

    public interface AgreementCallback {
        void onAgree();
    }

    /**
     * The callback is set directly on the instance, not put in the Bundle, so only the flag and
     * the config travel in the arguments.
     */
    public static AgreementDialogFragment newInstance(boolean isFirstCheck, AgreementConfig config, AgreementCallback callback) {
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        Bundle saveBundle = new Bundle();
        saveBundle.putBoolean(AGREEMENT_FIRST_CHECK, isFirstCheck);
        saveBundle.putParcelable(AGREEMENT_CONFIG, config);
        fragment.setArguments(saveBundle);
        fragment.setAgreementCallback(callback);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agreement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before initView, which branches on the region and push flag read here.
        initAgreementConfig();
        initView(view);
    }

    @Override
    public void onStart() {
        setupDialogFullScreen();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Back presses and outside taps cannot close the dialog, so it closes only through the
            // agree button here or the exit option of the decline dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        super.onStart();
    }

    private void initAgreementConfig() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            isFirstCheck = bundle.getBoolean(AGREEMENT_FIRST_CHECK);
            AgreementConfig config = bundle.getParcelable(AGREEMENT_CONFIG);
            // With no config, the URL and region stay null and the push flag stays false, so the
            // rule row is hidden and no region check applies.
            if (config != null) {
                agreementUrl = config.agreementUrl;
                agreementCountryOrRegion = config.agreementRegion;
                isKRPushServiceSwitchEnable = config.isKRPushServiceSwitchEnable;
            }
        }
    }

    private void initView(View view) {
        llSpecialRegionRule = view.findViewById(R.id.ll_special_region_rule);
        tvRuleTxt = view.findViewById(R.id.tv_rule_txt);
        ivRuleCheck = view.findViewById(R.id.iv_rule_check);
        btnDisagree = view.findViewById(R.id.btn_disagree);
        btnAgree = view.findViewById(R.id.btn_agree);
        webAgreementContainer = view.findViewById(R.id.web_agreement_container);

        llErrorView = view.findViewById(R.id.ll_error_view);
        llBottomButton = view.findViewById(R.id.ll_bottom_button);
        TextView tvErrorTips = view.findViewById(R.id.tv_error_tips);

        btnAgree.setText(Res.getStringValue(getActivity(), "xdg_common_accept"));
        btnDisagree.setText(Res.getStringValue(getActivity(), "xdg_common_decline"));
        tvErrorTips.setText(Res.getStringValue(getActivity(), "xdg_agreement_error_tips"));

        // Retry: hides the error view and keeps the buttons invisible until onPageLoadingCompleted
        // shows them again.
        llErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llErrorView.setVisibility(View.GONE);
                llBottomButton.setVisibility(View.INVISIBLE);
                loadWebView();
            }
        });

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Shows the decline dialog on the activity's fragment manager only while the
                // activity is alive; this dialog stays underneath.
                if (ActivityUtils.isActivityAlive(activity)) {
                    AgreementDisagreeTipsDialogFragment fragment = AgreementDisagreeTipsDialogFragment.newInstance();
                    if (!fragment.isAdded()) {
                        fragment.show(activity.getFragmentManager(), AgreementDisagreeTipsDialogFragment.TAG);
                    }
                }
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Region checks run only when the rule row is in use. US blocks agreement with a
                // toast until the box is ticked, and KR stores the tick state as the push setting.
                // In any other case the callback runs directly.
                if (isSpecialRegionRuleNeedShow) {
                    if ("US".equalsIgnoreCase(agreementCountryOrRegion)) {
                        if (!isSpecialRegionRuleChecked) {
                            TDSToastManager.instance().showShortMessage(getActivity(), Res.getStringValue(getActivity(), "xdg_confirm_age_tips"));
                            return;
                        }
                    } else if ("KR".equalsIgnoreCase(agreementCountryOrRegion)) {
                        LocalCacheManager.setCurrentAgreementPushServiceEnable(isSpecialRegionRuleChecked);
                    }
                }

                if (mAgreementCallback != null) {
                    mAgreementCallback.onAgree();
                }
                // Allows the dismissal even if the activity has already saved its state.
                dismissAllowingStateLoss();
            }
        });

        llSpecialRegionRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the flag, then refreshes the check icon and the agree button
                // background together.
                isSpecialRegionRuleChecked = !isSpecialRegionRuleChecked;
                updateButtonStatus();
            }
        });

        //协议国家/地区
        if ("KR".equalsIgnoreCase(agreementCountryOrRegion) && isKRPushServiceSwitchEnable) {//韩国服务器
            // INVISIBLE rather than VISIBLE keeps the row's space but hides it until the page
            // finishes loading. KR needs both the region and the push switch flag, while US needs
            // only the region.
            llSpecialRegionRule.setVisibility(View.INVISIBLE);
            tvRuleTxt.setText(Res.getStringValue(getActivity(), "tds_push_agreement"));//是否允许推送服务，默认关闭
            isSpecialRegionRuleNeedShow = true;
        } else if ("US".equalsIgnoreCase(agreementCountryOrRegion)) {//美国服务器
            llSpecialRegionRule.setVisibility(View.INVISIBLE);
            tvRuleTxt.setText(Res.getStringValue(getActivity(), "tds_is_adult_agreement"));//您是否年满 18 岁，默认关闭
            isSpecialRegionRuleNeedShow = true;
        } else {//其他国家
            llSpecialRegionRule.setVisibility(View.GONE);
            isSpecialRegionRuleNeedShow = false;
        }

        // Sets the starting look, so for US the box is unchecked and the agree button gets the
        // disabled background.
        updateButtonStatus();

        // The delegate is installed before loadWebView calls loadUrl, so the load's completion and
        // error callbacks reach the handlers below.
        initWebView();
        loadWebView();
    }

    private void initWebView() {
        // Clips the web view to an 8dp rounded rectangle on Lollipop and later; older versions
        // show square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webAgreementContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            UIUtils.dp2px(getActivity(), 8));
                }
            });
            webAgreementContainer.setClipToOutline(true);
        }

        webAgreementContainer.setWebViewClientDelegate(new TDSWebView.TDSWebViewClientDelegate() {
            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void doUpdateVisitedHistory(String url, boolean isReload) {

            }

            @Override
            public void onPageLoadingCompleted() {
                // Closes the loading toast that loadWebView opened.
                TDSToastManager.instance().dismiss();
                llBottomButton.setVisibility(View.VISIBLE);
                if (isSpecialRegionRuleNeedShow) {
                    llSpecialRegionRule.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void showErrorView() {
                llErrorView.setVisibility(View.VISIBLE);
                llBottomButton.setVisibility(View.INVISIBLE);
                if (isSpecialRegionRuleNeedShow) {
                    llSpecialRegionRule.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Network (http/https) links open in a separate WebViewDialogFragment, and
                // returning true keeps the agreement page in place. Any other URL returns false
                // and is left to the web view.
                if (URLUtil.isNetworkUrl(url)) {
                    WebViewDialogFragment fragment = WebViewDialogFragment.newInstance("", url);
                    if (!fragment.isAdded()) {
                        fragment.show(getActivity().getFragmentManager(), WebViewDialogFragment.TAG);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    private void loadWebView() {
        Activity activity = getActivity();
        // If the activity is gone, nothing is loaded or shown.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        Uri uri = null;
        try {
            uri = Uri.parse(agreementUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
            TDSLogger.e(ex.getMessage());
        }
        // A URL that fails to parse gets the same error view as a failed page load, with the
        // buttons hidden.
        if (uri == null) {
            llErrorView.setVisibility(View.VISIBLE);
            llBottomButton.setVisibility(View.INVISIBLE);
            return;
        }

        TDSToastManager.instance().showLoading(activity, TIME_OUT);

        // Adds firstCheck, client_id and language, plus region only when non-empty. For example,
        // first check with an empty target region yields firstCheck=true, the client id and the
        // language, but no region.
        Map<String, String> params = new HashMap<String, String>();
        params.put("firstCheck", String.valueOf(isFirstCheck));
        params.put("client_id", xdConfig.clientId);

        String targetRegion = EnvHelper.getTargetCountryOrRegion();
        if (!TextUtils.isEmpty(targetRegion)) {
            params.put("region", targetRegion);
        }
        params.put("language", Res.INSTANCE.getLang());
        Uri targetUri = HttpUtils.buildUri(uri, params);
        // The full URL with query parameters is logged only when debug logging is on.
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.i("agreement url: " + targetUri.toString());
        }
        webAgreementContainer.loadUrl(targetUri.toString());
    }

    private void updateButtonStatus() {
        ivRuleCheck.setSelected(isSpecialRegionRuleChecked);
        boolean canAgree = true;
        // Ignores case, as the click handler does, so the look matches whether agreeing is allowed.
        if ("US".equalsIgnoreCase(agreementCountryOrRegion)) {//如果是美国服务器，同意按钮的点击依赖选择状态
            // Only US ties the button to the checkbox, because the KR push choice is optional. An
            // unchecked US box gives canAgree = false.
            canAgree = isSpecialRegionRuleChecked;
        }
        // Only the background changes and the button stays clickable; the agree click handler
        // enforces the US rule with a toast.
        btnAgree.setBackgroundResource(canAgree ? R.drawable.xdg_agreement_positive_enable_button_bg : R.drawable.xdg_agreement_positive_disable_button_bg);
    }

    private void setAgreementCallback(AgreementCallback agreementCallback) {
        this.mAgreementCallback = agreementCallback;
    }
}
