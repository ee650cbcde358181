/*
 * Checks the progress overlay installed on a plain activity. The overlay finds the run directory
 * through the -mobile_debug_context path in the command line, and shows the message from
 * resources.json. When join-error.json appears, it switches to a failure view. Its copy button
 * puts a diagnostic on the clipboard with the error code and run id, and with the token value in
 * the URL masked. Its back button starts the entry activity, and the lifecycle state is
 * ENGINE_LAUNCHED afterwards.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugProgressOverlayTest {
    /**
     * Depth-first search for a TextView whose text equals the given string exactly; returns null
     * if none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void showsProgressThenAMaskedFailureWithCopyAndBack() throws Exception {
        MobileDebugLifecycle.resetForTests();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MobileDebugBuild.install(game);
        // The run_id in context.json, run-1, matches the directory name, and the copied diagnostic
        // is expected to name it.
        File run = new File(game.getFilesDir(), "mobile_debug/runs/run-1");
        MobileDebugActivityTest.write(new File(run, "context.json"), "{\"project_id\":\"demo\",\"run_id\":\"run-1\"}");
        MobileDebugActivityTest.write(new File(run, "resources.json"), "{\"state\":\"loading\",\"message\":\"正在加载资源 3/10\"}");
        MobileDebugProgressOverlay.install(game, "-env=game,-mobile_debug,-mobile_debug_context="
                + new File(run, "context.json").getAbsolutePath());
        View root = game.getWindow().getDecorView();
        // Runs the overlay's posted work so its first read of resources.json is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "正在加载资源 3/10"));

        MobileDebugActivityTest.write(new File(run, "join-error.json"),
                "{\"code\":\"mobile_debug_join_mismatch\",\"stage\":\"join\",\"message\":\"refused ?token=s3cret\"}");
        // Advances the main looper clock by 600 ms so the overlay reads the run files again and
        // finds the new error file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TextView copy = find(root, "复制诊断信息");
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        String copied = ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("错误码：mobile_debug_join_mismatch"));
        assertTrue(copied.contains("本次运行：run-1"));
        // The query value is replaced by a mask, and the raw token must not appear anywhere in the
        // copied text.
        assertTrue(copied.contains("?token=[已隐藏]"));
        assertFalse(copied.contains("s3cret"));

        // The back button leads to the entry activity.
        find(root, "返回手机调试入口").performClick();
        assertEquals(MobileDebugActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MobileDebugLifecycle.State.ENGINE_LAUNCHED, MobileDebugLifecycle.state());
    }
}
