/*
 * Exercises the uninstall service through its binder interface, the way another app would. Setup
 * creates the service, wraps its binder as an ISCEManager, and writes two game folders: g1 with 3
 * + 5 bytes and g2 with 4 bytes. Callbacks turn each call into one text line on a blocking queue,
 * and tests read the lines back with next(), so the assertions check both the content and the
 * order of progress, result and size reports. Several tests also wait for the static
 * SCEGameLauncher.willModifyVersion flag to be cleared after an uninstall.
 */
package sdk.taptap.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sce.engine.ShadowCELauncher;
import sce.engine.ShadowSCEGameLauncher;
import sce.engine.ShadowSCEUninstallService;
import sce.engine.ShadowSDKAdaptor;
import xd.sce.game.SCEGameLauncher;

/**
 * Robolectric applies the listed shadow classes to code in the instrumented packages, so the
 * service, launcher and adaptor run with their shadowed behaviour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"sdk.taptap.embed", "xd.sce.game", "com.github.welnerix.launcher"},
        shadows = {ShadowSCEUninstallService.class, ShadowSCEGameLauncher.class, ShadowSDKAdaptor.class, ShadowCELauncher.class})
public class SCEUninstallServiceTest {
    /** An outside app's callbacks: each call becomes one line. */
    static class Calls {
        /**
         * The queue is unbounded, so a callback from any thread adds its line without blocking
         * while the test thread waits in poll.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final ISCEUninstallCallback uninstall = new ISCEUninstallCallback.Stub() {
            @Override
            public void onProgress(String id, int p, int total) {
                lines.add("progress " + id + " " + p + "/" + total);
            }

            @Override
            public void onResult(String id, boolean suc, String reason) {
                lines.add("result " + id + " " + suc + " " + reason);
            }
        };
        final ISCEGameSizeCallback size = new ISCEGameSizeCallback.Stub() {
            @Override
            public void onGameSizeResult(Map sizes) {
                // Copying into a TreeMap sorts the keys, so the text is stable, for example "sizes
                // {g1=8, g9=0}".
                lines.add("sizes " + new java.util.TreeMap<>(sizes));
            }
        };

        String next() throws InterruptedException {
            // Returns null after ten seconds with no call, so a missing callback fails the
            // following assertEquals instead of hanging the test.
            return lines.poll(10, TimeUnit.SECONDS);
        }
    }

    private SCEUninstallService service;
    private ISCEManager manager;
    private final Calls calls = new Calls();

    @Before
    public void bind() throws IOException {
        service = Robolectric.buildService(SCEUninstallService.class).create().get();
        manager = ISCEManager.Stub.asInterface(service.onBind(new Intent()));
        // The file sizes are chosen so that g1 totals 8 bytes over two files and g2 totals 4, the
        // figures the size test expects.
        write("g1/main.lua", 3);
        write("g1/res/atlas.png", 5);
        write("g2/main.lua", 4);
    }

    private void write(String path, int bytes) throws IOException {
        File file = new File(service.getFileDirAbs(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void uninstallRemovesTheGameAndReportsProgress() throws Exception {
        manager.uninstallGame("g1", calls.uninstall);
        // Progress must arrive in order from 1/4 to 4/4 before the result. A successful result
        // carries an empty reason, which is why the expected line ends in a space.
        for (int i = 1; i <= 4; i++) assertEquals("progress g1 " + i + "/4", calls.next());
        assertEquals("result g1 true ", calls.next());
        assertFalse(new File(service.getFileDirAbs(), "g1").exists());
        assertTrue(new File(service.getFileDirAbs(), "g2").exists());
        // The flag may still be set when the result arrives, so the test polls up to 100 times at
        // 10 ms, about one second, before asserting.
        for (int i = 0; i < 100 && SCEGameLauncher.willModifyVersion.get(); i++) Thread.sleep(10);
        assertFalse(SCEGameLauncher.willModifyVersion.get());
    }

    @Test
    public void uninstallIsRefusedWhileAGameRuns() throws Exception {
        // With a game activity running, the service refuses the uninstall. The game id comes from
        // the "game" key of the launch params JSON.
        ActivityController<SCEGameLauncher> game = Robolectric.buildActivity(SCEGameLauncher.class, new Intent()).setup();
        manager.uninstallGameByLaunchParams("{\"game\":\"g1\"}", calls.uninstall);
        assertEquals("result g1 false game running", calls.next());
        assertTrue(new File(service.getFileDirAbs(), "g1/main.lua").exists());
        // Destroying the running game must leave the version lock cleared.
        game.destroy();
        assertFalse(SCEGameLauncher.willModifyVersion.get());
    }

    @Test
    public void gameSizesAreMeasuredOnDisk() throws Exception {
        // One callback a request: the service drops a callback only after its answer went out.
        Calls byIds = new Calls(), byParams = new Calls(), all = new Calls();
        // g9 has no folder and is reported as 0, while g1 sums its two files to 3 + 5 = 8.
        manager.getGameSize(Arrays.asList("g1", "g9"), byIds.size);
        assertEquals("sizes {g1=8, g9=0}", byIds.next());
        // The entry that is not JSON ("bad") is left out of the map instead of being reported, so
        // only g2=4 appears.
        manager.getGameSizeByLaunchParams(Arrays.asList("{\"game\":\"g2\"}", "bad"), byParams.size);
        assertEquals("sizes {g2=4}", byParams.next());
        // Every game folder on disk is reported, which here means g1 and g2.
        manager.getAllGameSize(all.size);
        assertEquals("sizes {g1=8, g2=4}", all.next());

        // a caller that asks again as soon as each answer comes gets every answer
        AtomicInteger asked = new AtomicInteger(1);
        CountDownLatch answered = new CountDownLatch(30);
        class Asker extends ISCEGameSizeCallback.Stub {
            final AtomicBoolean got = new AtomicBoolean();

            @Override
            public void onGameSizeResult(Map sizes) throws RemoteException {
                // compareAndSet makes sure an Asker counts and re-asks only once, even if it is
                // called more than once.
                if (got.compareAndSet(false, true)) {
                    answered.countDown();
                    if (asked.getAndIncrement() < 30) manager.getGameSize(Arrays.asList("g2"), new Asker());
                }
            }
        }
        manager.getGameSize(Arrays.asList("g2"), new Asker());
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void badLaunchParamsReachTheCaller() throws Exception {
        // Unparsable params are reported with an empty game id, hence the two spaces.
        manager.uninstallGameByLaunchParams("not json", calls.uninstall);
        assertEquals("result  false invalid launchParams", calls.next());
        // Valid JSON without a "game" key gets its own reason.
        manager.uninstallGameByLaunchParams("{\"id\":\"g1\"}", calls.uninstall);
        assertEquals("result  false game id not found in launchParams", calls.next());
    }

    @Test
    public void aRefusalReachesOnlyItsCaller() throws Exception {
        // another client asks while the first one's progress comes in
        Calls other = new Calls();
        // At the first progress step of g1, a second client sends two requests while g1 is still
        // being removed.
        manager.uninstallGame("g1", new ISCEUninstallCallback.Stub() {
            @Override
            public void onProgress(String id, int p, int total) throws RemoteException {
                if (p == 1) {
                    manager.uninstallGameByLaunchParams("not json", other.uninstall);
                    // g2 is refused with "game running" while the g1 uninstall is under way. The
                    // refusal goes only to the other client, so the first client's lines remain
                    // exactly the g1 sequence.
                    manager.uninstallGame("g2", other.uninstall);
                }
                calls.uninstall.onProgress(id, p, total);
            }

            @Override
            public void onResult(String id, boolean suc, String reason) throws RemoteException {
                calls.uninstall.onResult(id, suc, reason);
            }
        });
        for (int i = 1; i <= 4; i++) assertEquals("progress g1 " + i + "/4", calls.next());
        assertEquals("result g1 true ", calls.next());
        assertEquals("result  false invalid launchParams", other.next());
        assertEquals("result g2 false game running", other.next());
        // Waits for the static lock to clear, since later tests expect it to be false.
        for (int i = 0; i < 100 && SCEGameLauncher.willModifyVersion.get(); i++) Thread.sleep(10);
    }
}
