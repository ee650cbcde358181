/*
 * Adds a status line and a button to a parent layout, fetches the update manifest on a worker
 * thread and shows the result on the UI thread. A click runs a check while no newer release is
 * known, and offers an install once one is. The check reads at most 64 KiB of JSON and validates
 * it with MobileDebugUpdatePolicy.parse. Then the UI callback stores the Release and its raw JSON
 * only when it is newer than the installed version. The checking, closed and connection fields are
 * shared between threads. close() sets closed and disconnects any in-flight request, and each
 * later step checks closed.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.welnerix.mobiledebug.MobileDebugUpdatePolicy.Release;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class MobileDebugUpdates {
    private final Activity activity;
    private final TextView status;
    private final Button button;
    private long installedVersion;
    /**
     * Starts empty so that the catch block can still build its status text if reading the
     * environment throws.
     */
    private String environment = "";
    private String releaseJson;
    private Release available;
    private volatile boolean checking, closed;
    private volatile HttpURLConnection connection;

    MobileDebugUpdates(Activity activity, LinearLayout parent) {
        this.activity = activity;
        status = new TextView(activity);
        status.setTextSize(12);
        parent.addView(status);
        button = new Button(activity);
        button.setText("检查客户端更新");
        parent.addView(button);
        try {
            environment = MobileDebugApkIdentity.environment(activity);
            installedVersion = MobileDebugApkIdentity.version(activity);
            // Called only for its check: an environment without a feed throws, and the catch
            // disables the button, which makes check() return at once.
            MobileDebugUpdatePolicy.metadataUrl(environment);
            status.setText("客户端 " + environment + " / " + installedVersion);
            button.setOnClickListener(v -> {
                 if (available == null)
                     check();
                 else
                     offerInstall();
             });
        } catch (Exception exception) {
            status.setText("开发客户端 " + environment + " / " + installedVersion
                    + "（无公开更新源）");
            button.setEnabled(false);
        }
    }

    void check() {
         // Skips the call when the object is closed, a check is already running, or the button is
         // disabled.
         if (closed || checking || !button.isEnabled())
             return;
         checking = true;
         // The button stays disabled until the UI callback re-enables it, so clicks cannot stack
         // up checks.
         button.setEnabled(false);
         status.setText("客户端 " + environment + " / " + installedVersion + "，正在检查更新…");
         new Thread(() -> {
                 Release release = null;
                 String json = null, error = null;
                 HttpURLConnection current = null;
                 try {
                     current = (HttpURLConnection) new URL(
                             MobileDebugUpdatePolicy.metadataUrl(environment)).openConnection();
                     // Published so that close() on another thread can disconnect it.
                     connection = current;
                     // Checked again after publishing, because a close() that ran before this
                     // point found connection still null.
                     if (closed)
                         throw new java.io.IOException("已关闭");
                     // Redirects are not followed, so a 3xx response fails the non-200 check.
                     current.setInstanceFollowRedirects(false);
                     current.setConnectTimeout(10000);
                     current.setReadTimeout(15000);
                     current.setUseCaches(false);
                     current.setRequestProperty("Cache-Control", "no-cache");
                     if (current.getResponseCode() != 200)
                         throw new java.io.IOException("HTTP " + current.getResponseCode());
                     try (java.io.InputStream in = current.getInputStream();
                             java.io.ByteArrayOutputStream out =
                                     new java.io.ByteArrayOutputStream()) {
                         byte[] b = new byte[4096];
                         for (int r; (r = in.read(b)) != -1;) {
                             // Caps the body at 64 KiB. For example, with 63,000 bytes buffered, a
                             // 4,096-byte read would go past 65,536 and aborts. It also stops once
                             // closed is set.
                             if (closed || out.size() + r > 65536)
                                 throw new java.io.IOException("更新清单读取已停止");
                             out.write(b, 0, r);
                         }
                         json = new String(out.toByteArray(), StandardCharsets.UTF_8);
                     }
                     release = MobileDebugUpdatePolicy.parse(json, environment);
                 } catch (Exception exception) {
                     error = exception.getMessage();
                 } finally {
                     // The connection is released and unpublished whether the check succeeded or
                     // failed.
                     if (current != null)
                         current.disconnect();
                     connection = null;
                 }
                 // Copied into final locals so the UI lambda can capture them.
                 Release found = release;
                 String body = json, failure = error;
                 activity.runOnUiThread(() -> {
                        // checking is cleared before the closed check, so the flag never stays
                        // set.
                        checking = false;
                        if (closed || activity.isFinishing() || activity.isDestroyed())
                            return;
                        button.setEnabled(true);
                        // A valid release that is not newer leaves available null, so the next
                        // click checks again.
                        available = found != null && found.isNewerThan(installedVersion) ? found
                                                                                         : null;
                        // The raw JSON is kept only together with available and is passed on to
                        // the installer.
                        releaseJson = available == null ? null : body;
                        button.setText(available == null ? "重新检查客户端更新"
                                                       : "更新客户端至 " + available.version);
                        status.setText("客户端 " + environment + " / " + installedVersion +
                                (failure != null ? "，检查失败，可重试（不影响调试）：" + failure
                                : available == null ? "，已是当前版本"
                                : "，发现新版本 " + available.version));
                    });
             },
                 "mobile-debug-update-check").start();
     }

    private void offerInstall() {
         // An install is offered only while the lifecycle is IDLE.
         if (MobileDebugLifecycle.state() != MobileDebugLifecycle.State.IDLE) {
             new AlertDialog.Builder(activity)
                 .setMessage("请先结束当前连接并返回调试入口，再更新客户端。")
                 .setPositiveButton("知道了", null)
                 .show();
             return;
         }
         new AlertDialog.Builder(activity)
             .setTitle("更新手机调试客户端")
             .setMessage(environment + " / " + installedVersion + " → " + available.version +
                 "\n下载后需在系统界面确认安装；已保存的配对和缓存会保留。")
             .setNegativeButton("稍后", null)
             .setPositiveButton("下载更新",
                 (dialog, which) -> {
                     // Checked again at click time, because the dialog can stay open while a
                     // connection starts or close() runs.
                     if (MobileDebugLifecycle.state() != MobileDebugLifecycle.State.IDLE ||
                         closed)
                         return;
                     activity.startActivity(
                         new Intent(activity, xd.sce.game.AndroidSelfUpdateActivity.class)
                             .putExtra("sce.self_update.web_url", available.apkUrl)
                             .putExtra("sce.self_update.minimum_version", (int)available.version)
                             .putExtra("sce.self_update.mobile_release", releaseJson));
                 })
             .show();
     }

    void close() {
        // Set first so that the worker's checks and the UI callback both see it before any later
        // step runs.
        closed = true;
        HttpURLConnection current = connection;
        if (current != null)
            current.disconnect();
    }
}
