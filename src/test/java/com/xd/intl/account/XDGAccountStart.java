package com.xd.intl.account;

import android.view.ViewGroup;

import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.ui.AccountSignInFragment;
import com.xd.intl.common.SdkTestHost;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.utils.Res;
import com.xd.intl.stub.backend.AccountBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's library example (not one of the tests: run it by name, see README). In the
 * Robolectric host it starts the backend stand-in, inits the SDK against it, logs in with the
 * sign-in dialog, taps "Guest" as the player would, and prints the user.
 */
@RunWith(RobolectricTestRunner.class)
public class XDGAccountStart {
    @Test
    public void start() throws Exception {
        try (SdkTestHost host = new SdkTestHost("XDConfig.json")) {
            new AccountBackend(host.backend);
            AtomicReference<String> init = new AtomicReference<>();
            XDGSDK.init(host.activity, (success, message) -> init.set(success + " " + message));
            // XDGSDK.init answers asynchronously. await runs the main looper until the callback
            // has filled the reference, so the line below never prints null.
            SdkTestHost.await(() -> init.get() != null);
            System.out.println("XDGSDK.init against " + host.backend.url() + ": " + init.get());

            AtomicReference<String> login = new AtomicReference<>();
            XDGAccount.login(new LoginEntriesConfig.Builder().addLoginEntry(LoginEntryType.GUEST).build(),
                    (user, error) -> login.set(error == null ? "user " + user : "error " + error.getMessage()));
            // The sign-in dialog is added through a fragment transaction. Without running pending
            // transactions, findFragmentByTag would find nothing here.
            host.activity.getFragmentManager().executePendingTransactions();
            AccountSignInFragment dialog = (AccountSignInFragment) host.activity.getFragmentManager()
                    .findFragmentByTag(AccountSignInFragment.TAG);
            ViewGroup buttons = dialog.getView().findViewById(Res.getViewId(host.activity, "ll_login_entries_layout"));
            // Child 1 is taken to be the Guest button. This relies on the order of the dialog's
            // entries, unlike the test's tap(), which matches buttons by their text.
            buttons.getChildAt(1).performClick();
            SdkTestHost.await(() -> login.get() != null);
            System.out.println("XDGAccount.login, Guest tapped: " + login.get());
        }
    }
}
