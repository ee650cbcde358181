/*
 * Exercises XDGAccount's account centre end to end against the backend that SdkTestHost holds.
 * setUp gives the sce-box-global game three bind entries, two bind configs and a cancellation URL,
 * then initialises XDGSDK and records every user status change as "code message". Each test logs
 * in, opens the user centre or a dialog, clicks its views, and waits with SdkTestHost.await until
 * a status change or backend state appears. tearDown logs out, dismisses the loading toast and
 * closes the host.
 */
package com.xd.intl.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.TapLoginHelper;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.ui.AccountConfirmDialog;
import com.xd.intl.account.ui.AccountSafeFragment;
import com.xd.intl.account.ui.AccountSimpleContentDialog;
import com.xd.intl.common.R;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.common.widget.TDSWebView;
import com.xd.intl.stub.backend.AccountBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Owns the activity and the backend. It is created fresh for each test and closed in tearDown.
     */
    private SdkTestHost host;
    private AccountBackend accounts;
    /**
     * Filled by the status callback registered in setUp as the code and message joined by a space.
     * An empty message leaves a trailing space, as in "36865 ".
     */
    private final List<String> statusChanges = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        accounts = new AccountBackend(host.backend);
        JsonObject game = host.backend.games.get("sce-box-global");
        // Three entries are listed, but only TapTap and Guest get a bind config, and Guest has
        // canBind 0. The centre test expects two rows: TapTap with a Link action, and Google with
        // its action hidden.
        game.add("bindEntryList", JsonParser.parseString("[\"TapTap\",\"Google\",\"Guest\"]"));
        game.add("bindEntriesConfig", JsonParser.parseString("[{\"entryName\":\"TapTap\",\"canBind\":1,\"canUnBind\":1},"
                + "{\"entryName\":\"Guest\",\"canBind\":0,\"canUnBind\":1}]"));
        game.addProperty("logoutUrl", host.backend.url() + "/account/cancellation");
        // Drops any TapTap token left from an earlier test, so each test starts without one.
        TapLoginHelper.logout();
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        // The init outcome is not checked. await only waits until the callback has answered,
        // whether it succeeded or not.
        XDGSDK.init(host.activity, (success, message) -> initialized.set(success));
        SdkTestHost.await(() -> initialized.get() != null);
        XDGAccount.addUserStatusChangeCallback((code, message) -> statusChanges.add(code + " " + message));
    }

    @After
    public void tearDown() {
        XDGAccount.logout();
        // The web page's loading indicator waits for a page that nothing renders here.
        TDSToastManager.instance().dismiss();
        host.close();
    }

    /**
     * Answers the open TapTap login screen with a token whose kid is the given value, and with a
     * null profile. The backend's accounts map uses keys of the form "5:" plus this kid, as the
     * bind and unbind tests seed it.
     */
    private static void answerTapTap(String kid) {
        AccessToken token = new AccessToken("access-" + kid, "mac-" + kid);
        token.kid = kid;
        TapLoginHelper.answerLogin(token, null);
    }

    /** Logs in as a player would: not within 500 ms of the last login. */
    private void loginAs(LoginEntryType type) throws InterruptedException {
        Thread.sleep(500);
        AtomicReference<XDGError> answered = new AtomicReference<>();
        // Any answer without an error is stored as code 0, so the assertion below reports the
        // error's code when the login fails.
        XDGAccount.loginByType(type, (user, error) -> answered.set(error == null ? new XDGError(0, "") : error));
        // A TapTap login waits on its login screen, so it is answered here before the wait below.
        if (type == LoginEntryType.TAP_TAP) {
            answerTapTap("tap-kid");
        }
        SdkTestHost.await(() -> answered.get() != null);
        assertEquals(0, answered.get().getCode());
    }

    private AccountSafeFragment openUserCenter() {
        XDGAccount.openUserCenter();
        FragmentManager fragments = host.activity.getFragmentManager();
        // The centre is committed through a fragment transaction, so pending transactions are run
        // before it is looked up by tag.
        fragments.executePendingTransactions();
        AccountSafeFragment centre = (AccountSafeFragment) fragments.findFragmentByTag(AccountSafeFragment.TAG);
        // The rows fill in once the bind list has loaded, so the centre is returned only after at
        // least one row exists.
        SdkTestHost.await(() -> bindRows(centre).getChildCount() > 0);
        return centre;
    }

    private View view(Fragment fragment, String id) {
        return fragment.getView().findViewById(Res.getViewId(host.activity, id));
    }

    private android.view.ViewGroup bindRows(AccountSafeFragment centre) {
        return (android.view.ViewGroup) view(centre, "ll_bind_container");
    }

    private TextView action(AccountSafeFragment centre, String entry) {
        // Each row is tagged with its entry name, and its tv_account_unbind view holds the Link or
        // Unlink action.
        return bindRows(centre).findViewWithTag(entry).findViewById(Res.getViewId(host.activity, "tv_account_unbind"));
    }

    private Fragment dialog(AccountSafeFragment centre, String tag) {
        // The centre's dialogs go into its child fragment manager, so their transactions are run
        // before the lookup.
        centre.getChildFragmentManager().executePendingTransactions();
        return centre.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Confirms the first dialog, then types into the second and taps its confirm button. */
    private Fragment confirmTwice(AccountSafeFragment centre, String typed) {
        Fragment first = dialog(centre, AccountSimpleContentDialog.TAG);
        view(first, "tv_alert_left").performClick();
        Fragment second = dialog(centre, AccountConfirmDialog.TAG);
        ((EditText) view(second, "et_alert_confirm")).setText(typed);
        view(second, "tv_alert_right").performClick();
        return second;
    }

    @Test
    public void userCentreListsTheConfiguredEntriesAndCopiesTheId() throws Exception {
        loginAs(LoginEntryType.GUEST);
        AccountSafeFragment centre = openUserCenter();
        // Two rows are shown, with the Link action on TapTap. Tapping the current-login info
        // copies the guest user's id, 1001, to the clipboard.
        assertEquals(2, bindRows(centre).getChildCount());
        assertEquals("Link", action(centre, "TapTap").getText().toString());
        assertEquals(View.VISIBLE, action(centre, "TapTap").getVisibility());
        assertEquals(View.GONE, action(centre, "Google").getVisibility());
        assertEquals("Current account（Guest account）", ((TextView) view(centre, "tv_safe_current_login")).getText().toString());
        assertEquals(View.VISIBLE, view(centre, "tv_account_safe_delete").getVisibility());
        view(centre, "tv_safe_current_login_info").performClick();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1001", clipboard.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheCentreWhileTheListLoadsClosesItsSpinner() throws Exception {
        loginAs(LoginEntryType.GUEST);
        // The reactor hands a callback's failure on the main thread to the thread's handler.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Installed on the test thread so that a failure from a main-thread callback is captured
        // and can be asserted absent.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        XDGAccount.openUserCenter();
        FragmentManager fragments = host.activity.getFragmentManager();
        fragments.executePendingTransactions();
        AccountSafeFragment centre = (AccountSafeFragment) fragments.findFragmentByTag(AccountSafeFragment.TAG);
        // The spinner is whichever shown dialog is still showing and isn't the centre's own
        // dialog. get throws if no such dialog exists.
        Dialog spinner = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && dialog != centre.getDialog()).findFirst().get();
        // Dismissing the centre while the list is loading must close the spinner without any
        // failure being reported afterwards.
        centre.dismiss();
        fragments.executePendingTransactions();
        SdkTestHost.await(() -> !spinner.isShowing());
        // Cleared before the assertion so it can't capture failures from later tests.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void bindAnUnboundProviderWithTapTap() throws Exception {
        loginAs(LoginEntryType.GUEST);
        AccountSafeFragment centre = openUserCenter();
        // Clicking Link on TapTap opens the login screen, which is answered with tap-kid. The bind
        // reports status 4097 TAPTAP, the action turns to Unlink, and the backend user gains
        // taptap.
        action(centre, "TapTap").performClick();
        answerTapTap("tap-kid");
        SdkTestHost.await(() -> statusChanges.contains("4097 TAPTAP"));
        SdkTestHost.await(() -> "Unlink".equals(action(centre, "TapTap").getText().toString()));
        assertTrue(accounts.users.get("1001").boundAccounts.contains("taptap"));
    }

    @Test
    public void unbindNeedsTheTypedConfirmation() throws Exception {
        loginAs(LoginEntryType.GUEST);
        // Seeds the backend with TapTap bound to user 1001, so the TapTap row offers Unlink.
        accounts.accounts.put("5:tap-kid", "1001");
        accounts.users.get("1001").boundAccounts.add("taptap");
        AccountSafeFragment centre = openUserCenter();
        action(centre, "TapTap").performClick();
        // Lower-case "confirm" is refused and the input error is shown. Only "Confirm" goes
        // through on the second try.
        Fragment confirm = confirmTwice(centre, "confirm");
        assertEquals(View.VISIBLE, view(confirm, "tv_alert_input_error").getVisibility());
        ((EditText) view(confirm, "et_alert_confirm")).setText("Confirm");
        view(confirm, "tv_alert_right").performClick();
        // Unbinding reports 4098 TAPTAP and leaves only guest bound, while the player stays logged
        // in.
        SdkTestHost.await(() -> statusChanges.contains("4098 TAPTAP"));
        SdkTestHost.await(() -> "Link".equals(action(centre, "TapTap").getText().toString()));
        assertEquals(List.of("guest"), accounts.users.get("1001").boundAccounts);
        assertNotNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void unbindingTheCurrentLoginTypeLogsOut() throws Exception {
        loginAs(LoginEntryType.TAP_TAP);
        AccountSafeFragment centre = openUserCenter();
        // A player logged in through TapTap doesn't see the delete action.
        assertEquals(View.GONE, view(centre, "tv_account_safe_delete").getVisibility());
        action(centre, "TapTap").performClick();
        // Unbinding the type used to log in also logs out: status 36865 with an empty message
        // follows 4098 TAPTAP, the backend has no users left, and the centre closes.
        confirmTwice(centre, "Delete");
        SdkTestHost.await(() -> statusChanges.contains("36865 "));
        assertTrue(statusChanges.contains("4098 TAPTAP"));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertTrue(accounts.users.isEmpty());
        assertNull(host.activity.getFragmentManager().findFragmentByTag(AccountSafeFragment.TAG));
    }

    @Test
    public void deleteTheGuestAccount() throws Exception {
        loginAs(LoginEntryType.GUEST);
        AccountSafeFragment centre = openUserCenter();
        // Deleting the guest account needs the typed word Delete. It reports 4098 Guest and then
        // 36865, shows the toast, and empties the backend's users.
        view(centre, "tv_account_safe_delete").performClick();
        confirmTwice(centre, "Delete");
        SdkTestHost.await(() -> statusChanges.contains("36865 "));
        assertTrue(statusChanges.contains("4098 Guest"));
        assertEquals("Guest account deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(accounts.users.isEmpty());
        assertNull(host.activity.getFragmentManager().findFragmentByTag(AccountSafeFragment.TAG));
    }

    /** What bindByType answered; a pause first, as a repeat within half a second is ignored. */
    private XDGError bindByType(LoginEntryType type, Runnable tapTapScreen) throws InterruptedException {
        Thread.sleep(500);
        AtomicReference<XDGError> answer = new AtomicReference<>();
        // Success maps to code 0. tapTapScreen runs after the call so it can answer a login screen
        // that a TapTap bind opens.
        XDGAccount.bindByType(type, (success, error) -> answer.set(success ? new XDGError(0, "") : error));
        tapTapScreen.run();
        SdkTestHost.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void bindByTypeBindsAndRefuses() throws Exception {
        loginAs(LoginEntryType.GUEST);
        // Binding Guest or DEFAULT answers 9999 without opening any screen.
        assertEquals(9999, bindByType(LoginEntryType.GUEST, () -> { }).getCode());
        assertEquals(9999, bindByType(LoginEntryType.DEFAULT, () -> { }).getCode());
        // Another user, 999, already owns other-kid, so binding it answers 4098 with a message
        // about this TapTap account. Binding tap-kid afterwards succeeds both locally and on the
        // backend.
        accounts.accounts.put("5:other-kid", "999");
        XDGError taken = bindByType(LoginEntryType.TAP_TAP, () -> answerTapTap("other-kid"));
        assertEquals(4098, taken.getCode());
        assertTrue(taken.getMessage(), taken.getMessage().contains("this TapTap account"));
        assertEquals(0, bindByType(LoginEntryType.TAP_TAP, () -> answerTapTap("tap-kid")).getCode());
        assertTrue(GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts().contains("taptap"));
        assertTrue(accounts.users.get("1001").boundAccounts.contains("taptap"));
    }

    /**
     * A null form makes a GET. Otherwise the form is written as the body, which makes
     * HttpURLConnection send a POST. Any status other than 200 fails the test.
     */
    private static String fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cancellationPageWithTheSignedParametersEndsInLogout() throws Exception {
        loginAs(LoginEntryType.GUEST);
        // Opens a dialog fragment whose web view loads the cancellation URL with the current kid,
        // source=game, cn=0 and the client id.
        XDGAccount.accountCancellation();
        host.activity.getFragmentManager().executePendingTransactions();
        Fragment page = host.activity.getFragmentManager().findFragmentByTag("AccountCancellationDialogFragment");
        TDSWebView web = page.getView().findViewById(R.id.containerWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        android.net.Uri uri = android.net.Uri.parse(url);
        String kid = GlobalUserStore.INSTANCE.getCurrentAccessToken().getKid();
        assertEquals(kid, uri.getQueryParameter("kid"));
        assertEquals("game", uri.getQueryParameter("source"));
        assertEquals("0", uri.getQueryParameter("cn"));
        assertEquals("sce-box-global", uri.getQueryParameter("client_id"));
        // The page's part: its form posts the signed parameters to the success page.
        assertTrue(fetch(url, null).contains("action=\"/account/cancellation/success\""));
        String success = host.backend.url() + "/account/cancellation/success";
        // Posting kid and mac_key to the success page deletes the account on the backend.
        fetch(success, "kid=" + kid + "&mac_key=" + uri.getQueryParameter("mac_key"));
        assertTrue(accounts.users.isEmpty());
        // Reporting the success page as visited hides the back button. Closing the page then logs
        // out with status 36865 and removes the dialog fragment.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, success, false);
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.webBackImageView).getVisibility());
        page.getView().findViewById(R.id.webCloseImageView).performClick();
        assertTrue(statusChanges.contains("36865 "));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        host.activity.getFragmentManager().executePendingTransactions();
        assertFalse(page.isAdded());
    }
}
