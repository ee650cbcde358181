/*
 * Keeps a single loading dialog in a field that is read and written only on the main thread. Every
 * public call goes through runOnMain, which runs at once on the main thread and otherwise posts to
 * the main looper. Showing a spinner first dismisses the current one and cancels its pending
 * time-out before scheduling a new one, so at most one time-out is pending at a time.
 */
package com.xd.intl.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.xd.intl.common.utils.ActivityUtils;

/**
 * One loading indicator for the whole SDK (a spinner in a non-cancelable dialog that closes by
 * itself after a time-out) and short text toasts. Calls from any thread run on the main thread.
 */
public class TDSToastManager {
    /**
     * Thirty seconds: 30 * 1000 = 30000 milliseconds.
     */
    private static final int DEFAULT_LOADING_TIME_OUT = 30 * 1000;
    private static final TDSToastManager INSTANCE = new TDSToastManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so removeCallbacks in dismiss can cancel the pending time-out.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private Dialog loadingDialog;

    public static TDSToastManager instance() {
        return INSTANCE;
    }

    public void showLoading(Activity activity) {
        showLoading(activity, DEFAULT_LOADING_TIME_OUT);
    }

    /**
     * Shows the spinner over the activity, replacing one already shown, and closes it after
     * timeOut milliseconds unless dismiss comes first.
     */
    public void showLoading(final Activity activity, final int timeOut) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Runs synchronously here because this code is already on the main thread, so the
                // old dialog and its time-out are gone before the new dialog is shown.
                dismiss();
                // When ActivityUtils reports the activity as not alive, no spinner is shown and no
                // time-out is scheduled.
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(new ProgressBar(activity));
                dialog.setCancelable(false);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                loadingDialog = dialog;
                mainHandler.postDelayed(dismissRunnable, timeOut);
            }
        });
    }

    public void showShortMessage(final Context context, final String message) {
        // A null context is ignored, and this check runs on the calling thread.
        if (context == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(dismissRunnable);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
