package com.xd.intl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.xd.intl.common.utils.AgreementUtils;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.widget.ReportDialogFragment;
import com.xd.intl.common.widget.WebViewDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's screens over the backend stand-in: its pages are fetched for real, and the test plays
 * them in the web view (load finished, a tapped link), since Robolectric renders nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class XDGSDKScreensTest {
    private SdkTestHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Looks up only committed fragments; callers idle the main looper first so shown or dismissed
     * dialogs are up to date, and a missing dialog gives null.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) host.activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Plain GET that fails the test on any status but 200 and reads the whole body as UTF-8.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Plays a full load of the last URL the web view was given: page start, then page finish, then
     * a main looper idle so work the client posts to the UI thread runs.
     */
    private static void pageLoaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initShowsTheAgreementAndAgreeingCompletesInit() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        // SdkTestHost turns the agreement UI off; turning it back on makes init stop at the
        // agreement dialog.
        EnvHelper.setAgreementUIEnable(true);
        AtomicReference<String> result = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> result.set(success + ":" + message));
        SdkTestHost.await(() -> dialog("AgreementDialogFragment") != null);
        View view = dialog("AgreementDialogFragment").getView();
        WebView web = view.findViewById(R.id.web_agreement_container);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The page is the agreementUrl from the game config added in SdkTestHost, with client_id
        // and firstCheck added as query parameters.
        assertEquals(host.backend.url() + "/agreement", page.buildUpon().clearQuery().build().toString());
        assertEquals("sce-box-global", page.getQueryParameter("client_id"));
        assertEquals("true", page.getQueryParameter("firstCheck"));
        String html = fetch(page.toString());
        // The agree buttons stay invisible until the page has finished loading.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ll_bottom_button).getVisibility());

        pageLoaded(web);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_bottom_button).getVisibility());
        // The page's privacy link opens in its own web dialog, over the agreement; other schemes stay.
        assertTrue(html.contains("href=\"/agreement/privacy\""));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:privacy@example.com"));
        String privacy = host.backend.url() + "/agreement/privacy";
        // A link under the server's privacy path is taken over by the SDK (true); idling lets it
        // show the privacy dialog with that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, privacy));
        shadowOf(Looper.getMainLooper()).idle();
        WebViewDialogFragment privacyPage = (WebViewDialogFragment) dialog(WebViewDialogFragment.TAG);
        assertEquals(privacy, shadowOf((WebView) privacyPage.getView().findViewById(R.id.containerWebView)).getLastLoadedUrl());
        // Closing the privacy page leaves the agreement open and init still unanswered.
        privacyPage.getView().findViewById(R.id.webCloseImageView).performClick();
        assertNull(result.get());

        // Agreeing completes init with success and an empty message, and saves agreement version 2
        // for region SG.
        view.findViewById(R.id.btn_agree).performClick();
        SdkTestHost.await(() -> result.get() != null);
        assertEquals("true:", result.get());
        assertTrue(XDGSDK.isInitialized());
        assertEquals("2", AgreementUtils.getCurrentSavedAgreementConfig("SG").agreementVersion);
        // The dismissal is posted, so the looper must run before the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("AgreementDialogFragment"));
    }

    @Test
    public void reportOpensTheCustomerServicePageWithOnlyTheParametersItsUrlNames() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        // The report URL names its parameters with empty values; only those names may be filled
        // in.
        host.backend.games.get("sce-box-global").addProperty("reportUrl",
                host.backend.url() + "/customer-service?client_id=&role_id=&user_id=&sdk_lang=");
        AtomicReference<String> result = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> result.set(success + ":" + message));
        SdkTestHost.await(() -> result.get() != null);

        // Server id, role id and role name; with no user signed in, only role_id among these is
        // named by the URL.
        XDGSDK.report("server-1", "role-1", "Hero");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment report = dialog(WebViewDialogFragment.TAG);
        assertTrue(report instanceof ReportDialogFragment);
        WebView web = report.getView().findViewById(R.id.containerWebView);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(host.backend.url() + "/customer-service", page.buildUpon().clearQuery().build().toString());
        // No signed-in user, so no user_id; server_id and role_name are not named by the URL.
        assertEquals(new HashSet<>(Arrays.asList("client_id", "role_id", "sdk_lang")), page.getQueryParameterNames());
        assertEquals("role-1", page.getQueryParameter("role_id"));
        assertTrue(fetch(page.toString()).contains("<title>Customer Service</title>"));

        // The given title stays, whatever title the page reports.
        pageLoaded(web);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Customer Service page");
        assertEquals("Customer Service", ((TextView) report.getView().findViewById(R.id.webTitleTextView)).getText().toString());
        // The back button closes the report dialog after a main looper idle.
        report.getView().findViewById(R.id.webBackImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(WebViewDialogFragment.TAG));
    }
}
