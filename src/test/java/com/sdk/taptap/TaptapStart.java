package com.sdk.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sce.engine.SCEEngine;
import sce.engine.ShadowCELauncher;
import sce.engine.ShadowSCEGameLauncher;
import sce.engine.ShadowSDKAdaptor;
import sce.engine.ShadowTaptapLauncher;

/**
 * The README's start example (not one of the tests: run it by name, see README). It opens the
 * app's launcher with a deep link ({@code -Dtaptap.link=<link>}, else an example) in the
 * Robolectric host, plays the engine (client id and region, initSDK, loginSDK), signs the player
 * in on the TapTap login screen, and prints the command line and what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.github.welnerix.launcher", "xd.sce.game", "com.sdk.taptap"},
        shadows = {ShadowCELauncher.class, ShadowSDKAdaptor.class, ShadowSCEGameLauncher.class, ShadowTaptapLauncher.class})
public class TaptapStart {
    @Test
    public void start() {
        // The default link carries an id and a URL-encoded payload.
        String link = System.getProperty("taptap.link", "sce-box://launch?id=demo&payload=%7B%22server%22%3A%22local%22%7D");
        TaptapLauncher launcher = Robolectric.buildActivity(TaptapLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        System.out.println("Deep link " + link + " starts the engine with: " + launcher.getCommandLine());
        // The same order the engine uses: region, then initSDK, then loginSDK.
        launcher.setRegion(0);
        launcher.initSDK("demo-client");
        launcher.loginSDK();
        // Runs the posted init and login so the login screen is open; its scopes would be null
        // before that, and String.join would throw.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TapTap login screen open for " + String.join(",", TapLoginHelper.getOpenLoginScopes()));
        // Answering as the player completes login before products are queried.
        TapLoginHelper.answerLogin(new AccessToken("demo-token", "demo-mac"), new Profile("demo-player", "Demo"));
        launcher.queryTappaymentProducts("[\"gem_pack\"]");
        shadowOf(Looper.getMainLooper()).idle();
        // Every call the engine received, in order.
        for (String[] call : SCEEngine.calls) {
            System.out.println("Engine received: " + String.join(" ", call));
        }
    }
}
