package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

/**
 * Relay Activity for MobileDebugRestart. Once it has window focus it starts MobileDebugActivity
 * in a new task, removes its own task and kills the process.
 */
public final class MobileDebugRestartActivity extends Activity {
    private boolean restarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside the debug flavor the relay closes immediately without restarting anything.
        if (!MobileDebugRestart.isDebugFlavor(this)) {
            finish();
            return;
        }
        TextView hint = new TextView(this);
        hint.setText("正在切换调试目标...");
        hint.setTextSize(16f);
        hint.setPadding(24, 48, 24, 24);
        setContentView(hint);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // restarted ensures that a focus change arriving again schedules only one restart.
        if (!hasFocus || restarted || isFinishing()) {
            return;
        }
        restarted = true;
        // Deferred to the decor view so the hint is drawn before the process is killed.
        getWindow().getDecorView().post(() -> {
            Intent intent = new Intent(this, MobileDebugActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // The relay's own task is removed before the kill so it does not linger in recents.
            finishAndRemoveTask();
            Process.killProcess(Process.myPid());
        });
    }
}
