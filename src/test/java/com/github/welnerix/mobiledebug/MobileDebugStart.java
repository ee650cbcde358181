package com.github.welnerix.mobiledebug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.github.welnerix.mobiledebug.host.MobileDebugHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's mobile-debug start example (not one of the tests: run it by name, see README). It
 * starts the Host stand-in on a content folder ({@code -Dmobiledebug.content=<folder>}, else a
 * small example project), opens the entry screen with the Host's pairing link in the Robolectric
 * host, with the mobile-debug build's values, and prints the engine command line it launches.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDebugStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobileDebugBuild.install(app);
        String folder = System.getProperty("mobiledebug.content", "");
        // With no property set, a temporary folder is made and filled below; a folder that is
        // given is served unchanged.
        File content = folder.isEmpty() ? Files.createTempDirectory("example-project").toFile() : new File(folder);
        // Both files are written only into the temporary folder, never into a folder passed by
        // property.
        if (folder.isEmpty()) {
            MobileDebugActivityTest.write(new File(content, "map_pak_version.json"), "{\"version\":1}");
            MobileDebugActivityTest.write(new File(content, "scripts/main.lua"), "print('hello from the editor')");
        }
        MobileDebugHost host = new MobileDebugHost(content).start();
        // The link carries a fresh pairing code, so each run pairs anew.
        String link = host.pairingLink(host.newPairingCode());
        System.out.println("Host " + host.baseUrl() + " serves " + content + "; pairing link " + link);
        MobileDebugActivity entry = Robolectric.buildActivity(MobileDebugActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MobileDebugActivity.class)).setup().get();
        Intent game = null;
        // Polls up to 600 × 50 ms, about 30 seconds, and stops at the first intent the entry
        // screen starts.
        for (int i = 0; i < 600 && game == null; i++) {
            Thread.sleep(50);
            // Idling runs the work the entry screen posted to the main looper, such as handling
            // the Host's answers, so the launch can happen.
            shadowOf(Looper.getMainLooper()).idle();
            game = shadowOf(entry).getNextStartedActivity();
        }
        System.out.println("Host saw: " + host.statuses);
        // Without a launch, the last diagnostics entry kept in preferences is printed instead.
        System.out.println(game == null
                ? "No launch: " + app.getSharedPreferences("mobile_debug_diagnostics", 0).getString("last", "")
                : "Launched " + game.getComponent().getClassName() + " with cmd " + game.getStringExtra("cmd"));
        host.stop();
    }
}
