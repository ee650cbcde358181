/*
 * Robolectric tests of the mobile-debug entry activity against a local MobileDebugHost serving a
 * two-file project. The tests cover pairing by link, content download and join, launching the game
 * activity with the expected engine command line, reconnecting through a remembered trust and
 * bootstrap, failures that leave the lifecycle IDLE with a stored diagnostic, ignoring a duplicate
 * entry, and restarting the process through the relay when the engine already runs. Each test
 * starts with a reset lifecycle and a new host, and await drives the main looper while a worker
 * thread does the work.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.github.welnerix.mobiledebug.host.MobileDebugHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File project;
    private MobileDebugHost host;

    @Before
    public void startHost() throws Exception {
        // Lifecycle state is static, so it is reset so that no state leaks from a previous test.
        MobileDebugLifecycle.resetForTests();
        app = RuntimeEnvironment.getApplication();
        MobileDebugBuild.install(app);
        project = temp.newFolder("demo");
        // The test later expects main.lua under Res/scripts and this version file at the root of
        // the installed generation.
        write(new File(project, "map_pak_version.json"), "{\"version\":3}");
        write(new File(project, "scripts/main.lua"), "print('hello')");
        host = new MobileDebugHost(project).start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    static void write(File file, String text) throws Exception {
        // Creates parent directories first, such as scripts/ for main.lua.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static MobileDebugActivity open(Intent intent) {
        return Robolectric.buildActivity(MobileDebugActivity.class, intent).setup().get();
    }

    private MobileDebugActivity open(String link) {
        // The link becomes a VIEW intent, and setClass targets the entry activity directly.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MobileDebugActivity.class));
    }

    /** Plays the main looper until the entry's worker has launched the game or failed. */
    private static Intent await(MobileDebugActivity entry) throws InterruptedException {
        // Polls at most 1000 times at 20 ms, about 20 s, while the run is preparing or waiting to
        // join; the sleep gives the worker thread time, and idle runs what it posted. The final
        // sleep and idle flush the last start call. The method returns null when no activity was
        // started.
        for (int i = 0; i < 1000 && (MobileDebugLifecycle.state() == MobileDebugLifecycle.State.PREPARING
                || MobileDebugLifecycle.state() == MobileDebugLifecycle.State.WAITING_JOIN); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(entry).getNextStartedActivity();
    }

    private File onlyRun() {
        // Asserts that exactly one run directory exists and returns it.
        File[] runs = new File(app.getFilesDir(), "mobile_debug/runs").listFiles();
        assertEquals(1, runs.length);
        return runs[0];
    }

    @Test
    public void pairDownloadJoinStartsTheGameWithTheEngineCommandLine() throws Exception {
        // Holds the run in its early states so the rotation below happens mid-run; setting the
        // value to 0 afterwards lets it finish.
        host.waitingPolls = Integer.MAX_VALUE;
        ActivityController<MobileDebugActivity> entry = Robolectric.buildActivity(MobileDebugActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(host.pairingLink(host.newPairingCode())))).setup();
        // turning the phone while the entry prepares leaves the run going
        assertTrue(EnumSet.of(MobileDebugLifecycle.State.PREPARING, MobileDebugLifecycle.State.WAITING_JOIN)
                .contains(MobileDebugLifecycle.state()));
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Recreates the activity; the run started before must still reach the game.
        entry.configurationChange(turned);
        host.waitingPolls = 0;
        Intent game = await(entry.get());

        assertEquals(MobileDebugActivity.GAME_ACTIVITY, game.getComponent().getClassName());
        String join = new File(onlyRun(), "join.json").getAbsolutePath();
        assertEquals("-env=game,-mobile_debug,-kcp_stream=1,-mobile_debug_join=" + join
                + ",-mobile_debug_user_id=1000,-mobile_debug_slot_id=0,-server=mobiledebug-" + host.contentId
                + ",-host_ip=127.0.0.1,-host_port=7777,-player=mobiledebug,-binary_name=android_mobiledebug",
                game.getStringExtra("cmd"));
        // Content lands under Update/mobiledebug-<contentId>, with project files below Res/ and
        // the version file at the top.
        File generation = new File(app.getFilesDir(), "Update/mobiledebug-" + host.contentId);
        assertEquals("print('hello')", MobileDebugContentStore.readText(new File(generation, "Res/scripts/main.lua")));
        assertTrue(new File(generation, "map_pak_version.json").isFile());
        assertEquals(MobileDebugLifecycle.State.ENGINE_LAUNCHED, MobileDebugLifecycle.state());
        // The statuses reported to the host include waiting_join, and the last one is launching.
        assertTrue(host.statuses.contains("waiting_join"));
        assertEquals("launching", host.statuses.get(host.statuses.size() - 1));
    }

    @Test
    public void aRememberedTrustResumesWithoutACodeAndLaunchesThroughTheBootstrap() throws Exception {
        host.bootstrap = true;
        // A first pairing with a fresh code stores the trust that the second entry reuses.
        await(open(host.pairingLink(host.newPairingCode())));
        // The lifecycle reset and run deletion make the second entry start clean, so onlyRun finds
        // only its run.
        MobileDebugLifecycle.resetForTests();
        for (File run : new File(app.getFilesDir(), "mobile_debug/runs").listFiles())
            MobileDebugContentStore.deleteRecursively(run);

        // The link carries only the host URL and no pairing code.
        Intent game = await(open("sce-mobile-debug://pair?host=" + Uri.encode(host.baseUrl())));

        File run = onlyRun();
        // The bootstrap command line points at context.json and bootstrap.json in the run
        // directory and uses the public server fields instead of host_ip and host_port.
        assertEquals("-env=game,-mobile_debug,-kcp_stream=1,-mobile_debug_context=" + new File(run, "context.json")
                + ",-mobile_debug_join=" + new File(run, "bootstrap.json") + ",-mobile_debug_api_version=2000"
                + ",-mobile_debug_public_server=e1.resources.example,-mobile_debug_public_tag=test,-server=mobiledebug-"
                + host.contentId + ",-http=e1.resources.example,-player=mobiledebug,-binary_name=android_mobiledebug",
                game.getStringExtra("cmd"));
        assertTrue(MobileDebugContentStore.readText(new File(run, "context.json")).contains("\"project_id\":\"demo\""));
    }

    /**
     * Asserts that nothing was started and the lifecycle is back to IDLE, then returns the stored
     * "last" diagnostic, or "" if none is stored.
     */
    private String failure(String link) throws Exception {
        MobileDebugLifecycle.resetForTests();
        assertNull(await(open(link)));
        assertEquals(MobileDebugLifecycle.State.IDLE, MobileDebugLifecycle.state());
        return app.getSharedPreferences("mobile_debug_diagnostics", 0).getString("last", "");
    }

    @Test
    public void aWrongCodeAChangedFileAndAnExpiredJoinFailWithTheirDiagnostic() throws Exception {
        assertTrue(failure(host.pairingLink("wrong")).contains("错误码：pairing_code_invalid"));

        // Changing the project file makes the served content fail the sha256 check, and the last
        // status sent to the host records it.
        write(new File(project, "scripts/main.lua"), "print('HELLO')");
        assertTrue(failure(host.pairingLink(host.newPairingCode())).contains("错误码：sha256_mismatch"));
        assertEquals("failed sha256_mismatch", host.statuses.get(host.statuses.size() - 1));

        write(new File(project, "scripts/main.lua"), "print('hello')");
        // The file is restored, so only the join is wrong: a lifetime of -60000 ms makes the join
        // expire a minute before it is issued.
        host.joinLifetimeMs = -60_000;
        assertTrue(failure(host.pairingLink(host.newPairingCode())).contains("错误码：join_expired"));
    }

    @Test
    public void theSameLinkAgainBeforeTheEntryMarksPreparingIsIgnored() {
        // Without a mark of preparing in between, the first entry starts and the second is
        // ignored.
        assertEquals(MobileDebugLifecycle.Decision.START_NOW, MobileDebugLifecycle.onEntry(false));
        assertEquals(MobileDebugLifecycle.Decision.IGNORE, MobileDebugLifecycle.onEntry(false));
    }

    @Test
    public void aLinkWhileTheEngineRunsRestartsTheProcessThroughTheRelay() throws Exception {
        MobileDebugLifecycle.markEngineLaunched();
        MobileDebugActivity entry = open(host.pairingLink(host.newPairingCode()));

        // The entry starts the restart relay and kills its own process, which ShadowProcess
        // records.
        Intent relay = shadowOf(entry).getNextStartedActivity();
        assertEquals(MobileDebugRestartActivity.class.getName(), relay.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the record so the next kill check reflects only the relay.
        ShadowProcess.clearKilledProcesses();
        MobileDebugRestartActivity restart = Robolectric.buildActivity(MobileDebugRestartActivity.class, relay)
                .setup().get();
        // The relay acts on window focus, starting a fresh entry and killing the process again.
        restart.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent fresh = shadowOf(restart).getNextStartedActivity();
        assertEquals(MobileDebugActivity.class.getName(), fresh.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The reset stands for the fresh static state of a new process before the relayed intent
        // is opened.
        MobileDebugLifecycle.resetForTests();
        assertEquals(MobileDebugActivity.GAME_ACTIVITY, await(open(fresh)).getComponent().getClassName());
    }
}
