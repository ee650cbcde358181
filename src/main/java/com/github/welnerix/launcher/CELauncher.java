package com.github.welnerix.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/**
 * The activity that hosts the SCE engine. The engine starts with the command line passed in the
 * "cmd" extra, calls back into the public methods of this class and its subclasses, and gets
 * events for Lua through {@link #onJsonEvent(String, String)}.
 */
public class CELauncher extends SDLActivity {
    private String commandLine = "";
    private BroadcastReceiver batteryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The command line is taken from the intent before super.onCreate, so it is set by the
        // time the SDL activity starts the engine, which asks for it through getCommandLine.
        SDL.setContext(this);
        String cmd = getIntent().getStringExtra("cmd");
        // A missing "cmd" extra gives the engine an empty command line, never null.
        commandLine = cmd == null ? "" : cmd;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Only set once initBatteryEvent ran; it is unregistered and cleared before the activity
        // goes.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        super.onDestroy();
    }

    // The engine's switches, comma separated.
    public String getCommandLine() {
        return commandLine;
    }

    // Where the engine keeps the games' resources.
    public String getFileDirAbs() {
        return getApplicationContext().getFilesDir().getAbsolutePath() + "/_sce_res";
    }

    // An event for Lua; json is its data.
    public native void onJsonEvent(String name, String json);

    // The engine has booted.
    public void onEngineReady() {
    }

    // The player accepted the privacy agreement; nothing in the host waits for it.
    protected void initPrivacyInfoHandler() {
    }

    // Sends the battery level in percent to Lua on each change.
    protected void initBatteryEvent() {
        // A second call keeps the first receiver, so Lua never gets each level twice.
        if (batteryReceiver != null) return;
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // A missing level (-1) or a zero scale sends nothing; 45 of a scale of 50 sends
                // {"level":90}, and the division truncates.
                if (level >= 0 && scale > 0)
                    onJsonEvent("battery", "{\"level\":" + level * 100 / scale + "}");
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so the current level arrives right after registering.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public boolean openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (RuntimeException e) {
            // An URL no activity can open ends here and gives false to the engine.
            Log.e("CELauncher", "Cannot open " + url, e);
            return false;
        }
    }
}
