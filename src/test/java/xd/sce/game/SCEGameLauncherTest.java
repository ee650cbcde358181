/*
 * Tests SCEGameLauncher with shadowed engine, SDK adaptor and launcher classes. Each test starts
 * the activity with an intent, drives one feature, and checks what reached SCEEngine's recorded
 * calls or the recording Themis class. The features covered are the deep-link command line,
 * self-update, voice chat, diagnostics, engine helpers and the version lock. After each test,
 * stop() destroys the activity and resets both recorders, so no calls or reports carry over to the
 * next test.
 */
package xd.sce.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.gme.TMG.ITMGContext;
import com.tds.themis.Themis;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import sce.engine.SCEEngine;
import sce.engine.ShadowCELauncher;
import sce.engine.ShadowSCEGameLauncher;
import sce.engine.ShadowSDKAdaptor;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"xd.sce.game", "com.github.welnerix.launcher"},
        shadows = {ShadowSCEGameLauncher.class, ShadowSDKAdaptor.class, ShadowCELauncher.class})
public class SCEGameLauncherTest {
    private ActivityController<SCEGameLauncher> controller;

    // The controller is kept so that stop() can destroy the activity after the test.
    private SCEGameLauncher start(Intent intent) {
        controller = Robolectric.buildActivity(SCEGameLauncher.class, intent).setup();
        return controller.get();
    }

    @After
    public void stop() {
        // The controller is null when a test has already destroyed the activity itself.
        if (controller != null) controller.destroy();
        SCEEngine.reset();
        Themis.reset();
    }

    @Test
    public void deepLinkGivesTheEngineItsCommandLine() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "sce-box://game?id=g1&payload=" + Uri.encode("{\"level\":\"3\",\"mode\":\"pvp\"}") + "&ch=store"))
                .putExtra("is_from_shortcut", true).putExtra("cmd", "-env=test");
        SCEGameLauncher game = start(intent);

        // The command line is comma-joined. The cmd extra must come first, and the order of the
        // rest is not checked, so they are compared as a set.
        String[] switches = game.getCommandLine().split(",");
        assertEquals("-env=test", switches[0]);
        // Worked case: id=g1 becomes game=g1, each payload pair becomes key=value (level=3,
        // mode=pvp), ch=store is kept, and the shortcut extra becomes a bare is_from_shortcut. The
        // line also holds url_launch and use_tappayment.
        assertEquals(new HashSet<>(Arrays.asList("-env=test", "game=g1", "url_launch", "level=3", "mode=pvp",
                "ch=store", "use_tappayment", "is_from_shortcut")), new HashSet<>(Arrays.asList(switches)));
        assertEquals(game, SDLActivity.getContext());
    }

    @Test
    public void aPayloadKeyWithoutAValueBecomesABareSwitch() {
        // A payload key whose value is null, here debug, appears without "=".
        SCEGameLauncher game = start(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "sce-box://game?id=g1&payload=" + Uri.encode("{\"level\":\"3\",\"debug\":null}"))));
        assertTrue(Arrays.asList(game.getCommandLine().split(",")).containsAll(Arrays.asList("level=3", "debug")));
    }

    @Test
    public void selfUpdateOpensTheUpdateScreenWithTheEngineArguments() {
        SCEGameLauncher game = start(new Intent());
        // An empty URL is refused with false. A non-empty one starts the update screen with both
        // extras.
        assertFalse(game.showAndroidSelfUpdate("", 4));
        assertTrue(game.showAndroidSelfUpdate("https://127.0.0.1/update", 4));
        Intent update = Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals(AndroidSelfUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("https://127.0.0.1/update", update.getStringExtra("sce.self_update.web_url"));
        assertEquals(4, update.getIntExtra("sce.self_update.minimum_version", 0));
    }

    @Test
    public void voiceChatJoinsTalksAndLeavesARoom() {
        SCEGameLauncher game = start(new Intent());
        // After initVoice, a successful join reaches SCEEngine only once nativeUpdate runs. The
        // test calls nativeUpdate after each voice step.
        game.initVoice("app", "me", "key");
        game.joinVoiceRoom("room1", 2, new byte[] {1}, 50);
        game.nativeUpdate();
        assertEquals("{\"result\":true,\"msg\":\"success\"}", SCEEngine.last("join_voice_room")[1]);
        assertEquals(1, SCEEngine.calls.stream().filter(c -> c[0].equals("onEnterVoiceRoom")).count());

        // Simulates another user entering the room, which is reported with that user's id after
        // the next nativeUpdate.
        ITMGContext.GetInstance(game).remoteUsers(ITMGContext.ITMG_EVENT_ID_USER_ENTER, "friend");
        game.nativeUpdate();
        assertEquals("{\"userId\":\"friend\"}", SCEEngine.last("on_voice_user_enter")[1]);

        assertTrue(game.isVoiceMicEnable());
        game.enableVoiceMic(false);
        game.setMicVolume(30);
        game.setVoiceVolume(70);
        assertFalse(game.isVoiceMicEnable());
        assertEquals(30, game.getMicVolume());
        assertEquals(70, game.getVoiceVolume());

        game.exitVoiceRoom();
        game.nativeUpdate();
        assertEquals("{\"result\":true,\"msg\":\"success\"}", SCEEngine.last("exit_voice_room")[1]);
        assertEquals("onExitVoiceRoom", SCEEngine.last("onExitVoiceRoom")[0]);
        game.nativeDestruct();
    }

    @Test
    public void voiceBeforeInitAnswersNotInitialized() {
        SCEGameLauncher game = start(new Intent());
        // Without initVoice, the join is answered at once, with no nativeUpdate, with a
        // not-initialized error. No room is entered and the mic volume reads 0.
        game.joinVoiceRoom("room1", 2, new byte[] {1}, 50);
        assertEquals("{\"result\":false,\"msg\":\"Voice is not initialized\"}", SCEEngine.last("join_voice_room")[1]);
        assertFalse(ITMGContext.GetInstance(game).IsRoomEntered());
        assertEquals(0, game.getMicVolume());
    }

    @Test
    public void diagnosticsWaitForTheCrashReporterThenReachIt() {
        // Clearing the reporter's static ready flag makes reports wait until markReady.
        ReflectionHelpers.setStaticField(JniDiagnosticReporter.class, "ready", false);
        SCEGameLauncher game = start(new Intent());
        SCEEngine.extraMessage = "engine log";
        game.themisAddCustomField("channel", "store");
        game.themisReportNonFatal("LuaError", "main.lua:3", "attempt to call nil");
        assertEquals("store", Themis.customFields.get("channel"));
        // The custom field is applied at once, while the non-fatal report is held back.
        assertTrue(Themis.reports.isEmpty());

        // markReady sends the held report. Its crash log is taken from SCEEngine.extraMessage.
        JniDiagnosticReporter.markReady();
        Themis.Report report = Themis.reports.get(0);
        assertArrayEquals(new String[] {"LuaError", "main.lua:3", "attempt to call nil", "engine log"},
                new String[] {report.exceptionType, report.reason, report.message, report.crashLog});
    }

    @Test
    public void engineUtilitiesAnswerTheEngine() {
        // A payload that is not JSON leaves a parse error string that starts with the raw payload.
        SCEGameLauncher game = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sce-box://game?payload=not-json")));
        assertTrue(game.getPayloadParseError().startsWith("parload:not-json,error:"));
        assertEquals("xd.sce.box", game.getPackage());
        // The event's result flag and message are sent as JSON under the event name.
        game.postNormalLuaEvent("share", false, "cancelled");
        assertEquals("{\"result\":false,\"msg\":\"cancelled\"}", SCEEngine.last("share")[1]);
    }

    @Test
    public void aSecondGameLeavesWhileTheVersionIsLockedAndKeepsTheLock() {
        // With the version lock already set, a second game finishes at once and leaves the lock
        // set. getAndSet both checks that and clears the lock for later tests.
        SCEGameLauncher.willModifyVersion.set(true);
        SCEGameLauncher game = start(new Intent().putExtra("cmd", "-env=test"));
        assertTrue(game.isFinishing());
        controller.destroy();
        // Set to null so that stop() does not destroy the activity a second time.
        controller = null;
        assertTrue(SCEGameLauncher.willModifyVersion.getAndSet(false));
    }
}
