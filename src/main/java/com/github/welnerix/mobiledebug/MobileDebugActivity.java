/*
 * Each entry, whether a pairing link, the start button or a pending flag left before a cold
 * restart, goes through begin(). begin() saves the form, asks MobileDebugLifecycle whether to go
 * on, restart the process or ignore the entry, and on going on hands the work to a worker thread
 * running run(). run() gets a session, fetches the manifest, downloads only when the stored
 * generation does not verify, writes per-run files and builds the engine command line, then
 * launches on the UI thread. The worker and the UI share the one preferences file, the static
 * activeSource and the volatile closed flag, and any MobileDebugError ends the run in fail().
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The mobile debug entry (手机调试入口). Opened by a pairing link
 * {@code sce-mobile-debug[-alpha|-master]://pair?host=<Host base URL>&code=<pairing code>} or as a
 * plain entry with a Host and a code field. On a worker thread it pairs (or reuses the stored
 * session, or resumes with a remembered trust), downloads the content into a committed generation,
 * then either waits for a join (the pairing names a join_uri: direct mode) or fetches the public
 * resource bootstrap, and starts the game activity with the engine command line in {@code cmd}.
 */
public final class MobileDebugActivity extends Activity {
    private static final String TAG = "MobileDebugActivity";
    /**
     * launch() starts this class by name with setClassName on this context, so the class must be
     * part of this app's package.
     */
    static final String GAME_ACTIVITY = "xd.sce.game.SCEGameLauncher";
    /**
     * Sent to the Host with pair and resume, and checked again by the launch preflight in both
     * modes.
     */
    private static final String API_VERSION = "2000";
    /**
     * One private preferences file holds the form fields, the pending flag, the stored session,
     * the remembered trust and the device id.
     */
    private static final String PREFS = "mobile_debug_session";
    /** Floor on the join poll delay: a 410 join_expired result carries no retry hint. */
    private static final long JOIN_RETRY_FLOOR_MS = 500;
    /** Host and code of the entry that runs in this process. */
    private static String activeSource;

    private EditText host;
    private EditText code;
    private CheckBox remember;
    private TextView status;
    private ProgressBar progress;
    private Button lastError;
    private MobileDebugUpdates updates;
    /**
     * Written on the UI thread in onDestroy and read on the worker thread by the download and
     * manifest cancel checks and by awaitJoin, and again by launch.
     */
    private volatile boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels, for example a density of 2.0 gives 32 px of padding on each
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("手机调试入口");
        title.setTextSize(20f);
        layout.addView(title);
        host = new EditText(this);
        host.setHint("Host 地址，例如 http://192.168.1.2:17890");
        host.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(host);
        code = new EditText(this);
        code.setHint("配对码（已记住此设备时可留空）");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(code);
        remember = new CheckBox(this);
        remember.setText("记住此设备");
        remember.setChecked(true);
        layout.addView(remember);
        Button start = new Button(this);
        start.setText("连接并开始调试");
        start.setOnClickListener(v -> begin());
        layout.addView(start);
        status = new TextView(this);
        status.setTextIsSelectable(true);
        layout.addView(status);
        // The horizontal style makes setProgress draw a bar, and the max of 100 matches the
        // percent values that show() passes.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        lastError = new Button(this);
        lastError.setText("查看上次错误");
        // Enabled only when a diagnostic from an earlier run was remembered; fail() enables it
        // after a new failure.
        lastError.setEnabled(MobileDebugErrorPresenter.hasLast(this));
        lastError.setOnClickListener(v -> MobileDebugErrorPresenter.showLast(this));
        layout.addView(lastError);
        updates = new MobileDebugUpdates(this, layout);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        // Refills the form with the host and code that begin() saved before its last attempt.
        SharedPreferences prefs = prefs();
        host.setText(prefs.getString("host", ""));
        code.setText(prefs.getString("code", ""));
        // A link that arrived while an engine ran is taken up here, in the fresh process after
        // the cold restart.
        if (!enter(getIntent().getData()) && prefs.getBoolean("pending", false)) {
            // commit writes synchronously, so the flag is cleared on disk before begin() runs; if
            // begin() decides on RESTART again it sets the flag anew.
            prefs.edit().remove("pending").commit();
            begin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent then return the new link rather than the intent that first
        // created the activity.
        setIntent(intent);
        // The return value is ignored here; an intent without an accepted pairing link simply does
        // nothing.
        enter(intent.getData());
    }

    @Override
    protected void onDestroy() {
        closed = true;
        updates.close();
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private boolean enter(Uri link) {
        // Returns false for any other link, which lets onCreate fall back to the pending flag.
        if (link == null || !MobileDebugPairingPolicy.acceptsPairingScheme(link.getScheme(), getPackageName()))
            return false;
        String linkHost = link.getQueryParameter("host");
        String linkCode = link.getQueryParameter("code");
        // A missing parameter clears the field instead of keeping the old value, so a link without
        // a code leads session() to reuse the stored session or to resume.
        host.setText(linkHost == null ? "" : linkHost);
        code.setText(linkCode == null ? "" : linkCode);
        begin();
        return true;
    }

    private void begin() {
        String base = host.getText().toString().trim();
        String pairingCode = code.getText().toString().trim();
        String source = base + "#" + pairingCode;
        // Saved before the lifecycle decision so that a cold restart can refill the form and
        // begin() can read the same values again.
        prefs().edit().putString("host", base).putString("code", pairingCode).commit();
        switch (MobileDebugLifecycle.onEntry(!source.equals(activeSource))) {
        case RESTART:
            // The fresh process sees this flag in onCreate and calls begin() again with the saved
            // host and code.
            prefs().edit().putBoolean("pending", true).commit();
            MobileDebugRestart.coldRestart(this);
            return;
        case IGNORE:
            return;
        default:
            // Recorded only when the entry goes on, so a restarted or ignored entry leaves the
            // running source unchanged.
            activeSource = source;
            MobileDebugLifecycle.markPreparing();
            // The checkbox is read here on the UI thread and passed to the worker as a plain
            // value.
            boolean keep = remember.isChecked();
            show("正在连接 Host…", 0);
            new Thread(() -> run(base, pairingCode, keep), "mobile-debug-entry").start();
        }
    }

    private void run(String base, String pairingCode, boolean keep) {
        // The current time in milliseconds in base 36, for example 1000 gives "run-rs". It names
        // the run folder and appears in the context file, the bootstrap file and the diagnostic.
        String runId = "run-" + Long.toString(System.currentTimeMillis(), 36);
        // Both stay null until they are set, which lets fail() and post() tell how far the run
        // got; post() skips any call without a session.
        MobileDebugSessionClient client = null;
        MobileDebugSessionClient.PairResult session = null;
        try {
            client = new MobileDebugSessionClient(base);
            session = session(client, base, pairingCode, keep);
            post(client, session, "preparing", 0, null);
            show("正在获取内容清单…", 0);
            // An empty manifest URI fetches the manifest by content id through the content client,
            // with a cancel check on closed; otherwise the session client fetches it from the
            // given URI.
            MobileDebugManifest manifest = session.manifestUri.isEmpty()
                    ? new MobileDebugContentClient(base, session.deviceToken).fetchManifest(session.contentId, () -> closed)
                    : client.fetchManifestByUri(session.deviceToken, session.manifestUri, session.contentId);
            MobileDebugContentStore store = new MobileDebugContentStore(getFilesDir());
            // Skips the download when the committed generation already verifies against this
            // manifest.
            if (!store.verify(manifest.contentId, manifest))
                download(client, session, base, manifest, store);
            MobileDebugLifecycle.markWaitingJoin();
            // Posted at 100 percent in both modes, before the bootstrap or join branch is chosen.
            post(client, session, "waiting_join", 100, null);
            File run = new File(getFilesDir(), "mobile_debug/runs/" + runId);
            File context = new File(run, "context.json");
            // Writes runs/<runId>/context.json, naming the project, the content and the run, with
            // each value quoted for JSON.
            MobileDebugContentStore.writeText(context, "{\"project_id\":" + MobileDebugJson.quote(manifest.projectId)
                    + ",\"content_id\":" + MobileDebugJson.quote(manifest.contentId)
                    + ",\"run_id\":" + MobileDebugJson.quote(runId) + "}");
            String cmd;
            // An empty join URI selects bootstrap mode, where the preflight receives no join.
            if (session.joinUri.isEmpty()) {
                MobileDebugLaunchPreflight.verify(manifest, session.contentId, session.projectId, session.profile,
                        API_VERSION, null, store, System.currentTimeMillis());
                MobileDebugBootstrap bootstrap = client.fetchBootstrap(session.deviceToken, manifest);
                File bootstrapFile = new File(run, "bootstrap.json");
                // The bootstrap is stored with the run id, and the command line gets the absolute
                // paths of the context and bootstrap files.
                MobileDebugContentStore.writeText(bootstrapFile, bootstrap.toJson(runId));
                cmd = MobileDebugLaunch.buildBootstrapCommandLine(bootstrap, context.getAbsolutePath(),
                        bootstrapFile.getAbsolutePath());
            } else {
                // Blocks until the Host assigns a slot; the preflight then checks the join as
                // well.
                MobileDebugJoin join = awaitJoin(client, session);
                MobileDebugLaunchPreflight.verify(manifest, session.contentId, session.projectId, session.profile,
                        API_VERSION, join, store, System.currentTimeMillis());
                File joinFile = new File(run, "join.json");
                MobileDebugContentStore.writeText(joinFile, join.toJson());
                // The join command line uses the generation name of the content, the join file
                // path, the user, the slot as a number, and the host address and port.
                cmd = MobileDebugLaunch.buildCommandLine(store.generationName(manifest.contentId),
                        joinFile.getAbsolutePath(), join.userId, Integer.parseInt(join.slotId),
                        join.hostAddress, join.hostPort);
            }
            post(client, session, "launching", 100, null);
            // launch() runs on the UI thread and checks closed once more before starting the game.
            runOnUiThread(() -> launch(cmd));
        } catch (MobileDebugError error) {
            // Only a MobileDebugError reaches fail(), which records a diagnostic and reports the
            // failure.
            fail(client, session, runId, error);
        }
    }

    /** The stored session when it may be reused, else a pairing with the code, else a resume. */
    private MobileDebugSessionClient.PairResult session(MobileDebugSessionClient client, String base,
            String pairingCode, boolean keep) throws MobileDebugError {
        SharedPreferences prefs = prefs();
        // The policy compares the stored host, code, token and expiry with the current input and
        // the current time.
        if (MobileDebugPairingPolicy.canReuse(prefs.getString("session_host", null),
                prefs.getString("session_code", null), base, pairingCode, prefs.getString("device_token", ""),
                prefs.getString("expires_utc", ""), System.currentTimeMillis())) {
            return new MobileDebugSessionClient.PairResult(prefs.getString("device_session_id", ""),
                    prefs.getString("device_token", ""), prefs.getString("expires_utc", ""),
                    prefs.getString("project_id", ""), prefs.getString("content_id", ""),
                    prefs.getString("profile", ""), prefs.getString("manifest_uri", ""),
                    prefs.getString("join_uri", ""));
        }
        MobileDebugSessionClient.PairResult result;
        // A typed code always pairs anew; an empty code resumes only when the saved trust belongs
        // to this exact host.
        if (!pairingCode.isEmpty()) {
            show("正在配对…", 0);
            result = client.pair(pairingCode, deviceId(), appBuild(), API_VERSION, keep);
        } else if (base.equals(prefs.getString("trust_host", null))) {
            show("正在以已记住的设备重新连接…", 0);
            result = client.resume(prefs.getString("server_id", ""), prefs.getString("trust_id", ""),
                    prefs.getString("trust_token", ""), deviceId(), appBuild(), API_VERSION);
        } else {
            // Reached with an empty code and no trust saved for this host.
            throw new MobileDebugError("pairing_code_required", "请输入配对码，或打开电脑编辑器给出的配对链接");
        }
        // The session is stored under the host and code that produced it, so canReuse can match
        // the next entry against them.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("session_host", base).putString("session_code", pairingCode)
                .putString("device_session_id", result.deviceSessionId).putString("device_token", result.deviceToken)
                .putString("expires_utc", result.expiresUtc).putString("project_id", result.projectId)
                .putString("content_id", result.contentId).putString("profile", result.profile)
                .putString("manifest_uri", result.manifestUri).putString("join_uri", result.joinUri);
        // Trust is saved only when the result carries a trust token; otherwise the earlier trust
        // fields stay in place.
        if (!result.trustToken.isEmpty()) {
            editor.putString("trust_host", base).putString("server_id", result.serverId)
                    .putString("trust_id", result.trustId).putString("trust_token", result.trustToken);
        }
        editor.commit();
        return result;
    }

    private void download(MobileDebugSessionClient client, MobileDebugSessionClient.PairResult session,
            String base, MobileDebugManifest manifest, MobileDebugContentStore store) throws MobileDebugError {
        // Old staging is cleaned first, then a staging directory is opened for this content id,
        // and files land under its RES_DIR_NAME folder.
        store.cleanupStaging();
        File staging = store.beginStaging(manifest.contentId);
        File res = new File(staging, MobileDebugContentStore.RES_DIR_NAME);
        MobileDebugContentClient content = new MobileDebugContentClient(base, session.deviceToken);
        MobileDebugTransferStats stats = new MobileDebugTransferStats(System.currentTimeMillis());
        long done = 0;
        for (MobileDebugManifest.Entry entry : manifest.files) {
            // before holds the manifest sizes of the files already finished, so progress adds up
            // across files: with files of 300 and 700 bytes, 200 bytes into the second reports 500
            // of the total.
            long before = done;
            content.downloadFile(manifest.contentId, entry, MobileDebugPaths.resolveUnder(res, entry.path),
                    new MobileDebugContentClient.Progress() {
                        @Override
                        public void onProgress(long downloadedBytes, long totalBytes) {
                            report(client, session, stats, before + downloadedBytes, manifest.totalSize, false);
                        }

                        @Override
                        public void onNetworkBytes(long deltaBytes) {
                            // Network bytes feed the speed statistics only, separately from the
                            // per-file progress.
                            stats.received(deltaBytes, System.currentTimeMillis());
                        }
                    }, () -> closed);
            done += entry.size;
        }
        // The final report passes last as true with the full count.
        report(client, session, stats, done, manifest.totalSize, true);
        // The staging directory is committed with a marker naming the content id, and cleanup is
        // then given that content id.
        store.prepareRuntimeMetadata(staging, manifest);
        store.commit(manifest.contentId, staging,
                "{\"content_id\":" + MobileDebugJson.quote(manifest.contentId) + "}", manifest);
        store.cleanup(manifest.contentId);
    }

    private void report(MobileDebugSessionClient client, MobileDebugSessionClient.PairResult session,
            MobileDebugTransferStats stats, long downloaded, long total, boolean last) {
        long now = System.currentTimeMillis();
        // Throttled by the transfer stats; returns without showing or posting when no report is
        // due.
        if (!stats.shouldReport(now, last))
            return;
        // A total of zero shows 100 percent instead of dividing by zero; for example 512000 of
        // 1024000 bytes gives 50. KiB values use integer division, so 1536 bytes shows as 1.
        int percent = total == 0 ? 100 : (int) (downloaded * 100 / total);
        show("正在下载内容 " + downloaded / 1024 + " / " + total / 1024 + " KiB，"
                + (stats.measuring(now) ? "测速中" : stats.bytesPerSecond(now) / 1024 + " KiB/s"), percent);
        post(client, session, "downloading", percent, null);
    }

    private MobileDebugJoin awaitJoin(MobileDebugSessionClient client, MobileDebugSessionClient.PairResult session)
            throws MobileDebugError {
        // The loop ends only by returning the descriptor or by throwing.
        while (true) {
            MobileDebugSessionClient.JoinResult result = client.fetchJoin(session.deviceToken, deviceId());
            if (result.ready())
                return result.descriptor;
            // Any state that is neither ready nor waiting for attach ends the run with the Host's
            // error code and message.
            if (!result.waitingForAttach())
                throw new MobileDebugError(result.errorCode, result.errorMessage);
            show("等待电脑编辑器开局并分配槽位…" + result.state, 100);
            try {
                // Waits at least 500 ms: a retry hint of 0 gives 500, and a hint of 2000 gives
                // 2000.
                Thread.sleep(Math.max(JOIN_RETRY_FLOOR_MS, result.retryAfterMs));
            } catch (InterruptedException e) {
                throw new MobileDebugError("cancelled", "Join wait interrupted");
            }
            // Checked after each sleep, so closing the entry stops polling within one delay.
            if (closed)
                throw new MobileDebugError("cancelled", "手机调试入口已关闭");
        }
    }

    private void launch(String cmd) {
        // The activity may have been destroyed between the post from the worker and this call.
        if (closed)
            return;
        startActivity(new Intent().setClassName(this, GAME_ACTIVITY).putExtra("cmd", cmd));
        // The lifecycle is marked only after startActivity returns.
        MobileDebugLifecycle.markEngineLaunched();
        show("已启动游戏", 100);
    }

    private void fail(MobileDebugSessionClient client, MobileDebugSessionClient.PairResult session, String runId,
            MobileDebugError error) {
        Map<String, Object> failure = new HashMap<>();
        failure.put("code", error.code());
        // One fixed stage text covers every step of the worker.
        failure.put("stage", "准备 / 下载 / 等待接入");
        failure.put("message", error.getMessage());
        Map<String, Object> run = new HashMap<>();
        // The project id is empty when the failure came before any session existed.
        run.put("project_id", session == null ? "" : session.projectId);
        run.put("run_id", runId);
        String diagnostic = MobileDebugDiagnostic.format(failure, run, null);
        // The diagnostic is remembered so that 查看上次错误 can show it, and the button is enabled
        // below.
        MobileDebugErrorPresenter.remember(this, diagnostic);
        post(client, session, "failed", 0, error);
        // Runs after the failure post, whether that post reached the Host or not.
        MobileDebugLifecycle.markFailed(false);
        runOnUiThread(() -> {
            status.setText(diagnostic);
            lastError.setEnabled(true);
        });
    }

    /** Status reaches the Host only with a session id; a failed post does not stop the entry. */
    private void post(MobileDebugSessionClient client, MobileDebugSessionClient.PairResult session, String state,
            int percent, MobileDebugError error) {
        if (session == null || session.deviceSessionId.isEmpty())
            return;
        try {
            // The error code and message are null for every state except failed.
            client.postStatus(session.deviceToken, session.deviceSessionId, state, session.contentId, appBuild(),
                    percent, error == null ? null : error.code(), error == null ? null : error.getMessage());
        } catch (MobileDebugError e) {
            // Only the error code is logged; the entry carries on.
            Log.w(TAG, "Status post failed: " + e.code());
        }
    }

    private void show(String text, int percent) {
        // Callable from the worker thread: the view updates are posted to the UI thread.
        runOnUiThread(() -> {
            status.setText(text);
            progress.setProgress(percent);
        });
    }

    private String deviceId() {
        SharedPreferences prefs = prefs();
        String id = prefs.getString("device_id", "");
        // Generated once as a random UUID and kept, so pair, resume and fetchJoin send the same id
        // each time.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    private String appBuild() {
        try {
            // The version from MobileDebugApkIdentity as a decimal string; "0" when the package
            // lookup fails.
            return Long.toString(MobileDebugApkIdentity.version(this));
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
