/*
 * Tests third-party login and bind through XDGAccount under Robolectric against a local account
 * backend. setUp builds the host and backend and initializes the SDK; tearDown logs out and closes
 * the host. loginByType starts a login and returns a holder that its callback fills with {user,
 * error}. The provider step is then completed in one of two ways: answer replies to a screen
 * started for a result, or signInOnPage plays a web sign-in page. user then reads the outcome. The
 * backend's accounts map links provider keys, such as 4:fb-1, to user ids, and tests compare those
 * ids with the logged-in user.
 */
package com.xd.third.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.stub.backend.AccountBackend;
import com.xd.third.login.ui.AppleAuthActivity;
import com.xd.third.login.ui.LineAuthActivity;
import com.xd.third.login.ui.TwitterAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class XDGThirdLoginTest {
    /**
     * Captures the form's action URL and the value of its code field. Without DOTALL the .* stops
     * at line breaks, so both must sit on one line of the page.
     */
    private static final Pattern FORM = Pattern.compile("action=\"([^\"]*)\".*name=\"code\" value=\"([^\"]*)\"");
    private SdkTestHost host;
    private AccountBackend accounts;

    @Before
    public void setUp() throws Exception {
        host = new SdkTestHost("XDConfig.json");
        accounts = new AccountBackend(host.backend);
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        XDGSDK.init(host.activity, (success, message) -> initialized.set(success));
        SdkTestHost.await(() -> initialized.get() != null);
    }

    @After
    public void tearDown() {
        XDGAccount.logout();
        host.close();
    }

    /** Logs in as a player would: not within 500 ms of the last login (a double click). */
    private AtomicReference<Object[]> loginByType(LoginEntryType type) throws InterruptedException {
        // Sleeps before every login, the first one included.
        Thread.sleep(500);
        AtomicReference<Object[]> result = new AtomicReference<>();
        // User and error are stored together, so a non-null holder means the login has ended,
        // whether it succeeded or failed.
        XDGAccount.loginByType(type, (user, error) -> result.set(new Object[]{user, error}));
        return result;
    }

    private XDGUser user(AtomicReference<Object[]> result) {
        SdkTestHost.await(() -> result.get() != null);
        // A login that reported an error fails the test here.
        assertNull(result.get()[1]);
        return (XDGUser) result.get()[0];
    }

    /** Answers the provider screen that the sign-in started for a result. */
    private void answer(int resultCode, Intent data) {
        // Takes the oldest screen started for a result and delivers the given result code and data
        // to the host activity, as if that screen had returned.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(started.intent, resultCode, data);
    }

    /**
     * Opens the sign-in screen the login started, and plays its web page as a browser would
     * against the backend stand-in: submits the page's form and follows the redirects to the
     * last page, which the screen sees finish.
     */
    private void signInOnPage(Class<? extends Activity> screen) throws IOException {
        // The provider screens started for a result (Google, Facebook) are in the same list.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // Intents without a component are skipped. If no started intent names a component, the
        // loop ends in a NullPointerException.
        while (intent.getComponent() == null) {
            intent = shadowOf(host.activity).getNextStartedActivity();
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the sign-in screen from the started intent, so it receives whatever extras the
        // login put there.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        WebView webView = activity.findViewById(R.id.xd_tl_web);
        // Fetches the page the web view loaded, moved onto the backend's host by local.
        Matcher form = FORM.matcher(read(local(shadowOf(webView).getLastLoadedUrl()).openConnection()));
        assertTrue(form.find());
        // Posts code=<value> to the form's action, as a browser would. HttpURLConnection follows
        // redirects by default, so after read, post.getURL() is the last page.
        HttpURLConnection post = (HttpURLConnection) local(form.group(1)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("code=" + form.group(2)).getBytes(StandardCharsets.UTF_8));
        }
        read(post);
        // The screen sees the outcome only through onPageFinished with that final URL, and it must
        // finish afterwards.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, post.getURL().toString());
        assertTrue(activity.isFinishing());
    }

    private URL local(String url) throws IOException {
        Uri uri = Uri.parse(url);
        return new URL(host.backend.url() + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()));
    }

    private static String read(java.net.URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void moduleInitStartsFacebookWithTheConfiguredAppId() {
        // SDK init alone has started Facebook, with the app id from XDConfig.json.
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("sce-box-facebook", FacebookSdk.getApplicationId());
    }

    @Test
    public void loginByGoogleSendsTheIdTokenOfTheChosenAccount() throws Exception {
        AtomicReference<Object[]> result = loginByType(LoginEntryType.GOOGLE);
        // Peeks rather than takes, so answer below still finds the picker.
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).peekNextStartedActivityForResult();
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(picker.intent, "player@example.com"));
        XDGUser user = user(result);
        assertEquals(LoginEntryType.GOOGLE.getType(), user.getLoginType());
        assertTrue(user.getBoundAccounts().contains("google"));
        // The backend's Google account key resolves to the same user id that the login returned.
        assertEquals(user.getId(), accounts.accounts.get("3:google.sce-box-google.apps.example.player@example.com"));

        // an id token that Google did not issue, here for another app, is refused
        XDGAccount.logout();
        AtomicReference<Object[]> forged = loginByType(LoginEntryType.GOOGLE);
        answer(Activity.RESULT_OK, new Intent().putExtra("idToken", "google.other-app.player@example.com"));
        SdkTestHost.await(() -> forged.get() != null);
        // No user is returned, and users still holds only the one created by the first login.
        assertNull(forged.get()[0]);
        assertEquals(1, accounts.users.size());
    }

    @Test
    public void loginByFacebookSendsTheTokenAndUserId() throws Exception {
        AtomicReference<Object[]> result = loginByType(LoginEntryType.FACEBOOK);
        // Answers the Facebook screen with a login result for user fb-1, which the backend links
        // under key 4:fb-1.
        answer(Activity.RESULT_OK, LoginManager.loginResult("fb-1"));
        XDGUser user = user(result);
        assertEquals(user.getId(), accounts.accounts.get("4:fb-1"));
        assertTrue(user.getBoundAccounts().contains("facebook"));
    }

    @Test
    public void loginByAppleLineAndTwitterThroughTheirWebPages() throws Exception {
        // Each provider's web page signs in as the given account, which the backend links under
        // the keys 2:, 6: and 7: listed below.
        accounts.thirdLogin.providerAccounts.put("apple", "apple-player");
        accounts.thirdLogin.providerAccounts.put("line", "line-player");
        accounts.thirdLogin.providerAccounts.put("twitter", "twitter-player");
        Object[][] logins = {
                {LoginEntryType.APPLE, AppleAuthActivity.class, "2:apple-player"},
                {LoginEntryType.LINE, LineAuthActivity.class, "6:line-player"},
                {LoginEntryType.TWITTER, TwitterAuthActivity.class, "7:twitter-player"}};
        for (Object[] login : logins) {
            // Logs out before each login, so every provider starts from a logged-out state.
            XDGAccount.logout();
            AtomicReference<Object[]> result = loginByType((LoginEntryType) login[0]);
            signInOnPage((Class<? extends Activity>) login[1]);
            XDGUser user = user(result);
            assertEquals(((LoginEntryType) login[0]).getType(), user.getLoginType());
            assertEquals(user.getId(), accounts.accounts.get((String) login[2]));
        }
    }

    @Test
    public void aCancelledBindIs4099AndADeclinedPageFailsTheLogin() throws Exception {
        AtomicReference<Object[]> facebook = loginByType(LoginEntryType.FACEBOOK);
        answer(Activity.RESULT_OK, LoginManager.loginResult("fb-2"));
        // A bind needs a logged-in player, here one who logged in through Facebook.
        user(facebook);
        // Spaces the bind call from the preceding login, as loginByType does between logins.
        Thread.sleep(500);
        AtomicReference<XDGError> bind = new AtomicReference<>();
        XDGAccount.bindByType(LoginEntryType.GOOGLE, (success, error) -> bind.set(error));
        // Cancelling the Google screen fails the bind with code 4099.
        answer(Activity.RESULT_CANCELED, null);
        SdkTestHost.await(() -> bind.get() != null);
        assertEquals(4099, bind.get().getCode());

        XDGAccount.logout();
        AtomicReference<Object[]> twitter = loginByType(LoginEntryType.TWITTER);
        signInOnPage(TwitterAuthActivity.class);
        // The page's outcome arrives as an error, with no user. Its code equals the Twitter login
        // type and its message is access_denied.
        SdkTestHost.await(() -> twitter.get() != null);
        XDGError error = (XDGError) twitter.get()[1];
        assertEquals(LoginEntryType.TWITTER.getType(), error.getCode());
        assertEquals("access_denied", error.getMessage());
    }

    /**
     * Logs in through Facebook as userId and returns the user, failing on any error.
     */
    private XDGUser facebookUser(String userId) throws InterruptedException {
        AtomicReference<Object[]> result = loginByType(LoginEntryType.FACEBOOK);
        answer(Activity.RESULT_OK, LoginManager.loginResult(userId));
        return user(result);
    }

    /** The user's Facebook authData in the LeanCloud stand-in. */
    private Map<String, Object> leanCloudFacebook(XDGUser user) {
        // Throws if the backend holds no authData for the user, and returns null if the user's
        // authData has no facebook entry.
        return accounts.leanCloud.authData.get(user.getId()).get("facebook");
    }

    @Test
    public void aDefaultLoginADayLaterRefreshesTheFacebookTokenIntoLeanCloud() throws Exception {
        // A player whose stored Facebook uid is not the token's user is left unchanged.
        XDGUser other = facebookUser("fb-4");
        // Map.copyOf takes a snapshot, so later writes to the backend map cannot change what is
        // compared at the end.
        Map<String, Object> otherData = Map.copyOf(leanCloudFacebook(other));
        // Makes the current token one issued for fb-5, not for the stored uid fb-4.
        AccessToken.setCurrentAccessToken(AccessToken.issue("fb-5"));
        String token = AccessToken.getCurrentAccessToken().getToken();
        assertEquals(other.getId(), user(loginByType(LoginEntryType.DEFAULT)).getId());
        assertEquals("the first default login only starts the day", token, AccessToken.getCurrentAccessToken().getToken());
        // Backdates the last token update by 25 hours, or 90,000,000 ms, which is more than a day.
        LocalCacheManager.setUpdateTokenTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(other.getId(), user(loginByType(LoginEntryType.DEFAULT)).getId());
        // The token is renewed. The final assertion shows that other's authData stayed as it was.
        assertNotEquals(token, AccessToken.getCurrentAccessToken().getToken());

        XDGAccount.logout();
        XDGUser user = facebookUser("fb-3");
        // After a Facebook login, the LeanCloud authData holds exactly the uid and the current
        // token.
        assertEquals(Map.of("uid", "fb-3", "access_token", AccessToken.getCurrentAccessToken().getToken()), leanCloudFacebook(user));
        LocalCacheManager.setUpdateTokenTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(user.getId(), user(loginByType(LoginEntryType.DEFAULT)).getId());
        String refreshed = AccessToken.getCurrentAccessToken().getToken();
        assertEquals("fb-3", AccessToken.getCurrentAccessToken().getUserId());
        // The refresh records a new update time within the last minute.
        assertTrue(System.currentTimeMillis() - LocalCacheManager.getLastUpdateTokenTime() < 60_000);
        // The refreshed token reaches LeanCloud asynchronously, so the test polls for it.
        SdkTestHost.await(() -> refreshed.equals(leanCloudFacebook(user).get("access_token")));
        assertEquals("fb-3", leanCloudFacebook(user).get("uid"));
        assertEquals(otherData, leanCloudFacebook(other));
    }
}
