package com.xd.intl.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.TapLoginHelper;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.ui.AccountSignInFragment;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.stub.backend.AccountBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XDGAccountTest {
    /**
     * Created in setUp and closed in tearDown, so each test gets its own backend and activity.
     */
    private SdkTestHost host;
    /**
     * The backend's account routes: tests read sessionTokens to count logins and clear tokens to
     * make the server reject a stored token.
     */
    private AccountBackend accounts;
    /**
     * Codes passed to the status change callback registered in setUp, in arrival order; the logout
     * test reads only the last one.
     */
    private final List<Integer> statusChanges = new ArrayList<>();

    /** What a login or getUser answered: the user, or the error. */
    private static final class Result {
        /**
         * user and error are copied straight from the callback, so exactly one of them is expected
         * to be set once done is true.
         */
        XDGUser user;
        XDGError error;
        /**
         * Set last by the callback; tests either check it at once (a synchronous answer) or await
         * it.
         */
        boolean done;
    }

    @Before
    public void setUp() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        accounts = new AccountBackend(host.backend);
        // init answers asynchronously, so await runs the main looper until the callback has fired;
        // the success value itself is not checked here.
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> initialized.set(success));
        SdkTestHost.await(() -> initialized.get() != null);
        TDSUser.logOut();
        // Registered after init and before any login, so every status change a test causes lands
        // in statusChanges.
        XDGAccount.addUserStatusChangeCallback((code, message) -> statusChanges.add(code));
    }

    @After
    public void tearDown() throws Exception {
        // Logs out before the backend closes, so the next test does not start with a signed-in
        // user.
        XDGAccount.logout();
        host.close();
    }

    /**
     * Returns at once with the Result the callback will fill: done is already true only when call
     * answered synchronously, otherwise the caller awaits it.
     */
    private static Result answer(java.util.function.Consumer<com.xd.intl.common.callback.Callback<XDGUser>> call) {
        Result result = new Result();
        call.accept((user, error) -> {
            result.user = user;
            result.error = error;
            result.done = true;
        });
        return result;
    }

    /**
     * Offers only the Guest entry; with no cached user this opens the sign-in dialog, and with one
     * it answers without a dialog.
     */
    private Result login() {
        return answer(callback -> XDGAccount.login(new LoginEntriesConfig.Builder()
                .addLoginEntry(LoginEntryType.GUEST).build(), callback));
    }

    private AccountSignInFragment signInDialog() {
        // Runs the pending fragment transaction so a dialog just committed by login can be found;
        // the result is null when no dialog is open.
        host.activity.getFragmentManager().executePendingTransactions();
        return (AccountSignInFragment) host.activity.getFragmentManager().findFragmentByTag(AccountSignInFragment.TAG);
    }

    /** Taps the sign-in dialog's button of the entry, as a player would: not within 500 ms of the last login. */
    private void tap(String entry) throws InterruptedException {
        Thread.sleep(500);
        // Matches by "contains" on the label and clicks the first match, so the entry string only
        // needs to be part of the button text.
        ViewGroup buttons = signInDialog().getView().findViewById(Res.getViewId(host.activity, "ll_login_entries_layout"));
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().contains(entry)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + entry + " button");
    }

    private XDGUser loginAsGuest() throws InterruptedException {
        Result result = login();
        tap("Guest");
        SdkTestHost.await(() -> result.done);
        // A failed guest login stops the test here rather than passing a null user on.
        assertNull(result.error);
        return result.user;
    }

    @Test
    public void loginWithTheDialogAsGuest() throws Exception {
        XDGUser user = loginAsGuest();
        assertEquals("1001", user.getId());
        assertEquals(LoginEntryType.GUEST.getType(), user.getLoginType());
        assertEquals(1, accounts.sessionTokens.size());
        assertEquals("1001", TDSUser.getCurrentUser().getObjectId());
        assertEquals(user.getId(), GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
        assertNull(signInDialog());
    }

    @Test
    public void aSignInDialogOpenedAsTheScreenFinishesClosesCleanly() throws Exception {
        // The screen is finishing before login opens the dialog; dismissing it must still remove
        // it.
        host.activity.finish();
        login();
        signInDialog().dismiss();
        assertNull(signInDialog());
    }

    @Test
    public void loginAgainAnswersTheCachedUserAtOnce() throws Exception {
        XDGUser user = loginAsGuest();
        Result again = login();
        // The second login is answered before returning, from the cached user, and opens no
        // dialog.
        assertTrue(again.done);
        assertEquals(user.getId(), again.user.getId());
        assertNull(signInDialog());
    }

    @Test
    public void defaultLoginIsSilentAndFailsWithoutAToken() throws Exception {
        // With no token, DEFAULT answers synchronously with 9999 "user token is empty"; after a
        // guest login the same call answers later with that user and no dialog.
        Result empty = answer(callback -> XDGAccount.loginByType(LoginEntryType.DEFAULT, callback));
        assertEquals(9999, empty.error.getCode());
        assertEquals("user token is empty", empty.error.getMessage());
        XDGUser user = loginAsGuest();
        Result silent = answer(callback -> XDGAccount.loginByType(LoginEntryType.DEFAULT, callback));
        SdkTestHost.await(() -> silent.done);
        assertEquals(user.getId(), silent.user.getId());
        assertNull(signInDialog());
    }

    @Test
    public void loginByTypeTapTapSignsInWithTheTapTapToken() throws Exception {
        Thread.sleep(500); // not a double click after an earlier test's login
        Result result = answer(callback -> XDGAccount.loginByType(LoginEntryType.TAP_TAP, callback));
        // Opening TapTap login sets the requested scopes; answerLogin then plays TapTap's reply
        // with a token, and the user comes back as TapTap type with "taptap" bound.
        assertNotNull(TapLoginHelper.getOpenLoginScopes());
        AccessToken token = new AccessToken("tap-access", "tap-mac");
        token.kid = "tap-kid";
        TapLoginHelper.answerLogin(token, null);
        SdkTestHost.await(() -> result.done);
        assertNull(result.error);
        assertEquals(LoginEntryType.TAP_TAP.getType(), result.user.getLoginType());
        assertTrue(result.user.getBoundAccounts().contains("taptap"));
    }

    @Test
    public void logoutClearsTheUserAndTellsTheGame() throws Exception {
        loginAsGuest();
        // Logout clears both the XD and TDS users and reports 36865 as the latest status change.
        XDGAccount.logout();
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertNull(TDSUser.getCurrentUser());
        assertEquals(Integer.valueOf(36865), statusChanges.get(statusChanges.size() - 1));
    }

    @Test
    public void getUserAnswersOnlyASignedInUser() throws Exception {
        // With no one signed in getUser answers error 36865; after a guest login it returns that
        // user.
        Result none = answer(XDGAccount::getUser);
        assertEquals(36865, none.error.getCode());
        XDGUser user = loginAsGuest();
        Result signedIn = answer(XDGAccount::getUser);
        assertEquals(user.getId(), signedIn.user.getId());
    }

    @Test
    public void anExpiredServerTokenEndsTheSessionAndShowsTheDialogAgain() throws Exception {
        loginAsGuest();
        // Emptying the server's tokens makes it reject the token the SDK holds.
        accounts.tokens.clear();
        // The cached user still answers at once; the rejected token is found in the background,
        // which then clears the token and the user.
        Result cached = login();
        assertTrue(cached.done);
        SdkTestHost.await(() -> GlobalUserStore.INSTANCE.getCurrentAccessToken() == null);
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        // With the session ended, login shows the dialog again and a new guest login returns id
        // 1001 again.
        Result again = login();
        assertNotNull(signInDialog());
        tap("Guest");
        SdkTestHost.await(() -> again.done);
        assertEquals("1001", again.user.getId());
    }

    @Test
    public void loginAnswersWhenAStoredTokenMeetsNoServer() throws Exception {
        // A login that stopped after the token was handed out, then the server is gone.
        GlobalUserStore.INSTANCE.saveAccessToken(GsonUtils.json2Obj("{\"kid\":\"k\",\"mac_key\":\"m\"}", XDAccessToken.class));
        // The stored token has no user, and the server is gone; login must still answer, with code
        // 9999.
        host.backend.close();
        Result result = login();
        SdkTestHost.await(() -> result.done);
        assertEquals(9999, result.error.getCode());
    }
}
