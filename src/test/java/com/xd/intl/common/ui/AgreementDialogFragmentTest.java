/*
 * Shows AgreementDialogFragment on a fresh activity and checks how the region settings shape the
 * page URL, the bottom buttons, the rule row for special regions, the error view and the disagree
 * tips. show() prepares LifeUtil and XDConfigManager before the dialog is shown, and the client id
 * set there comes back as the client_id query parameter of the page. Agreements are counted
 * through the callback into agreed. Clicks and fragment transactions wait on Robolectric's paused
 * main looper, so every step that changes the UI is followed by idle() before any view is read.
 */
package com.xd.intl.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.xd.intl.common.R;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/**
 * The agreement dialog as XDCommonCore shows it; the test plays the page (load finished, load
 * failed) through the web view's client, since Robolectric renders nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementDialogFragmentTest {
    /**
     * A loopback address, whose content never matters because nothing is rendered.
     */
    private static final String PAGE = "http://127.0.0.1/agreement";

    private Activity activity;
    /**
     * Incremented by the agree callback and never reset inside a test, so it adds up over several
     * show() calls; krPushToggleIsSaved ends at 2 after two agreements.
     */
    private int agreed;

    /**
     * Each call builds a new activity and replaces the field, so dialog() then looks up the
     * fragment of the latest showing.
     */
    private View show(String region, boolean krPushSwitch) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDConfig xdConfig = new XDConfig();
        xdConfig.clientId = "client-1";
        LifeUtil.init(activity);
        XDConfigManager.getInstance().init(activity, xdConfig);
        AgreementConfig config = new AgreementConfig();
        config.agreementUrl = PAGE;
        config.agreementRegion = region;
        config.agreementVersion = "3";
        config.isKRPushServiceSwitchEnable = krPushSwitch;
        // show() only queues a fragment transaction; the following idle() commits it so that the
        // fragment's view exists.
        AgreementDialogFragment.newInstance(true, config, () -> agreed++)
                .show(activity.getFragmentManager(), "AgreementDialogFragment");
        idle();
        return dialog("AgreementDialogFragment").getView();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Runs every task that is due now without moving the clock, so delayed work is not run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    @Test
    public void usAdultTickIsRequiredBeforeAgreeing() {
        View view = show("US", false);
        TDSWebView web = view.findViewById(R.id.web_agreement_container);
        // The loaded URL carries firstCheck=true and the configured client id as query parameters.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("true", loaded.getQueryParameter("firstCheck"));
        assertEquals("client-1", loaded.getQueryParameter("client_id"));
        pageLoaded(web);
        // Once the page has finished loading, the bottom buttons show; in the US region the rule
        // row shows as well.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_bottom_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_special_region_rule).getVisibility());

        click(view, R.id.btn_agree);
        // Without the tick, agreeing only shows the age toast and does not call the callback.
        assertEquals("Please confirm that you are 18 or older.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, agreed);

        // Clicking the rule row toggles the selected state of iv_rule_check.
        click(view, R.id.ll_special_region_rule);
        assertTrue(view.findViewById(R.id.iv_rule_check).isSelected());
        click(view, R.id.btn_agree);
        assertEquals(1, agreed);
        // A valid agreement calls the callback once and removes the dialog.
        assertNull(dialog("AgreementDialogFragment"));
    }

    @Test
    public void krPushToggleIsSaved() {
        View view = show("KR", true);
        pageLoaded(view.findViewById(R.id.web_agreement_container));
        // The push row starts unticked, so two clicks leave it unticked and false is saved; in the
        // second showing a single click ticks it and true is saved.
        click(view, R.id.ll_special_region_rule);
        click(view, R.id.ll_special_region_rule);
        click(view, R.id.btn_agree);
        assertFalse(LocalCacheManager.isCurrentAgreementPushServiceEnable());

        // The second showing skips pageLoaded, yet agreeing still succeeds.
        view = show("KR", true);
        click(view, R.id.ll_special_region_rule);
        click(view, R.id.btn_agree);
        assertTrue(LocalCacheManager.isCurrentAgreementPushServiceEnable());
        assertEquals(2, agreed);
    }

    @Test
    public void errorViewRetriesTheAgreementPage() {
        View view = show("DF", false);
        TDSWebView web = view.findViewById(R.id.web_agreement_container);
        // A main-frame error for the page, passed with a null error object, switches the dialog to
        // its error view and makes the bottom buttons invisible.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(PAGE), null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_error_view).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ll_bottom_button).getVisibility());
        // The failed load left the web view on its own error page.
        web.loadUrl("about:blank");

        // Tapping the error view hides it and loads the page again, with its query string.
        click(view, R.id.ll_error_view);
        assertEquals(View.GONE, view.findViewById(R.id.ll_error_view).getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PAGE + "?"));
        pageLoaded(web);
        // The buttons come back only once the retried load has finished.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_bottom_button).getVisibility());
    }

    @Test
    public void disagreeOpensTipsAndBackReturnsToTheAgreement() {
        View view = show("DF", false);
        // Disagreeing shows a tips dialog under AgreementDisagreeTipsDialogFragment.TAG on top of
        // the agreement.
        click(view, R.id.btn_disagree);
        DialogFragment tips = dialog(AgreementDisagreeTipsDialogFragment.TAG);
        assertTrue(tips.getDialog().isShowing());
        // "Exit game" (btn_disagree of the tips) ends the process, so only "back" is tapped here.
        click(tips.getView(), R.id.btn_check_protocol);
        // Going back removes only the tips dialog; the agreement stays open and the callback is
        // never called.
        assertNull(dialog(AgreementDisagreeTipsDialogFragment.TAG));
        assertTrue(dialog("AgreementDialogFragment").getDialog().isShowing());
        assertEquals(0, agreed);
    }

    /**
     * Calls onPageStarted and then onPageFinished with the last loaded URL, in the order a real
     * load would.
     */
    private static void pageLoaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /**
     * Describes a plain GET without a redirect or a gesture; isForMainFrame returning true marks
     * the failure as one of the page itself and not of a resource inside it.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
