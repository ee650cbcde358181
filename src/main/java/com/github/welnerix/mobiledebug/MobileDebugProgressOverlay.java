/*
 * Shows a full-screen native panel over an Activity while a debug engine run starts, and turns it
 * into a copyable failure report if the run fails. install requires the debug flavor and launch
 * arguments naming a context file whose run directory sits directly under files/mobile_debug/runs,
 * then starts a Controller. The Controller polls JSON receipts in that directory every 500 ms on
 * the main looper. join-error.json or a failed resources.json switches the panel to a diagnostic,
 * a connecting state hides it, and other messages update its text. Lifecycle callbacks pause
 * polling on stop, resume it on resume and end it on destroy.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Small native overlay reporting engine launch progress and early failures from run receipts. */
public final class MobileDebugProgressOverlay {
    private MobileDebugProgressOverlay() {
    }

    public static void install(Activity activity, String arguments) {
        if (!MobileDebugRestart.isDebugFlavor(activity)) return;
        Map<String, String> values = MobileDebugLaunch.splitCommandLine(arguments);
        String contextPath = values.get("mobile_debug_context");
        if (contextPath == null || !values.containsKey("mobile_debug")) return;
        File run = new File(contextPath).getParentFile();
        try {
            File root = new File(activity.getFilesDir(), "mobile_debug/runs").getCanonicalFile();
            // Canonical forms are compared, so the context is accepted only if its run directory's
            // parent really is the runs root; any IOException silently skips installation.
            if (run == null || !root.equals(run.getCanonicalFile().getParentFile())) return;
        } catch (IOException ignored) {
            return;
        }
        new Controller(activity, run).start();
    }

    /**
     * Owns the panel views and poll state for one Activity. Ticks are posted to the main looper,
     * where lifecycle callbacks also arrive, so the two never run concurrently.
     */
    private static final class Controller implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final File run;
        private final LinearLayout panel;
        private final TextView text;
        private final ProgressBar progress;
        private final Button copy;
        private final Button back;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable poll = this::tick;
        /**
         * closed is set on destroy and failed once a failure is shown; either one ends the poll
         * loop. connecting stops resources.json from being read again.
         */
        private boolean closed;
        private boolean connecting;
        private boolean failed;
        /**
         * The text the copy button places on the clipboard; it stays empty until showFailure fills
         * it, and the button stays hidden until then.
         */
        private String diagnostic = "";

        Controller(Activity activity, File run) {
            this.activity = activity;
            this.run = run;
            panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            // Converts 20 dp to pixels; at density 3.0 the padding is 60 px.
            int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
            panel.setPadding(pad, pad, pad, pad);
            panel.setBackgroundColor(Color.rgb(32, 34, 38));
            text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setTextSize(17f);
            text.setText("正在初始化调试引擎…");
            text.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(text);
            // A height of 0 with weight 1 lets the scrolling text take all the space left after
            // the progress bar and the buttons.
            panel.addView(scroll,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            progress = new ProgressBar(activity);
            panel.addView(progress);
            copy = new Button(activity);
            copy.setText("复制诊断信息");
            copy.setVisibility(View.GONE);
            copy.setOnClickListener(ignored -> MobileDebugErrorPresenter.copy(activity, diagnostic));
            panel.addView(copy);
            back = new Button(activity);
            back.setText("返回手机调试入口");
            back.setVisibility(View.GONE);
            back.setOnClickListener(ignored -> {
                MobileDebugLifecycle.markEngineLaunched();
                activity.startActivity(new Intent(activity, MobileDebugActivity.class));
            });
            panel.addView(back);
            // addContentView layers the panel over the Activity's existing content instead of
            // replacing it.
            activity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void start() {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            // The first tick is posted rather than run inline, so it runs on a later main-loop
            // pass.
            handler.post(poll);
        }

        private Map<String, Object> read(String name) throws MobileDebugError {
            File file = new File(run, name);
            if (!file.isFile()) return null;
            // A receipt over 64 KiB raises an error, which tick turns into a shown failure. A
            // missing file returns null, so the caller keeps waiting.
            if (file.length() > 64 * 1024) {
                throw new MobileDebugError("diagnostic_too_large", "诊断回执超过大小限制：" + name);
            }
            return MobileDebugJson.parseObject(MobileDebugContentStore.readText(file));
        }

        private void showFailure(Map<String, Object> map) {
            // Runs at most once; setting failed also stops the poll loop in tick.
            if (failed) return;
            Map<String, Object> context = null;
            Map<String, Object> join = null;
            // The two extra receipts are best effort. If the first read throws, both stay null; if
            // only the second throws, the context is kept.
            try {
                context = read("context.json");
                join = read("join.json");
            } catch (MobileDebugError ignored) {
            }
            diagnostic = MobileDebugDiagnostic.format(map, context, join);
            // The client environment and version are prepended when available; any exception here
            // leaves the diagnostic without that line.
            try {
                diagnostic = "客户端：" + MobileDebugApkIdentity.environment(activity)
                        + " / " + MobileDebugApkIdentity.version(activity) + "\n" + diagnostic;
            } catch (Exception ignored) {
            }
            failed = true;
            MobileDebugErrorPresenter.remember(activity, diagnostic);
            text.setText(diagnostic);
            text.setTextSize(13f);
            text.setTypeface(Typeface.MONOSPACE);
            progress.setVisibility(View.GONE);
            copy.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            // The panel may have been hidden by an earlier connecting state, so it is shown again
            // and raised above sibling views.
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
        }

        private void tick() {
            // Returning without rescheduling ends the loop; a later resume restarts it only while
            // neither closed nor failed is set.
            if (closed || failed || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                // The error receipt is checked on every tick, even after connecting, so a join
                // failure is reported whatever the resources state.
                Map<String, Object> error = read("join-error.json");
                if (error != null) {
                    showFailure(error);
                    return;
                }
                if (!connecting) {
                    Map<String, Object> resources = read("resources.json");
                    if (resources != null) {
                        if ("failed".equals(resources.get("state"))) {
                            showFailure(resources);
                            return;
                        }
                        if ("connecting".equals(resources.get("state"))) {
                            connecting = true;
                            // Once connecting is set, only join-error.json is watched, although
                            // polling continues.
                            panel.setVisibility(View.GONE);
                        } else if (resources.get("message") != null) {
                            text.setText(String.valueOf(resources.get("message")));
                        }
                    }
                }
            } catch (MobileDebugError e) {
                // An oversized or unreadable receipt is itself reported as a failure, tagged with
                // stage diagnostic_receipt and the error's code and message.
                HashMap<String, Object> failure = new HashMap<>();
                failure.put("code", e.code());
                failure.put("stage", "diagnostic_receipt");
                failure.put("message", e.getMessage());
                showFailure(failure);
                return;
            }
            // Reached only when no failure was found, giving a 500 ms poll interval.
            handler.postDelayed(poll, 500);
        }

        @Override
        public void onActivityResumed(Activity resumed) {
            if (resumed == activity && !failed && !closed) {
                // Removing the poll before posting it keeps at most one pending, so repeated
                // resumes cannot start parallel loops.
                handler.removeCallbacks(poll);
                handler.post(poll);
            }
        }

        @Override
        public void onActivityStopped(Activity stopped) {
            if (stopped == activity) {
                // Polling pauses while the Activity is stopped; onActivityResumed restarts it.
                handler.removeCallbacks(poll);
            }
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) {
                closed = true;
                handler.removeCallbacks(poll);
                // Unregistering drops the Application's reference to this Controller once its
                // Activity is gone.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override public void onActivityCreated(Activity ignored, Bundle state) {}
        @Override public void onActivityStarted(Activity ignored) {}
        @Override public void onActivityPaused(Activity ignored) {}
        @Override public void onActivitySaveInstanceState(Activity ignored, Bundle state) {}
    }
}
