/*
 * Keeps the latest diagnostic in private SharedPreferences under the key last, then shows or
 * copies it. remember stores the text prefixed with the current date, and hasLast reports whether
 * a record exists. showLast displays the record in a scrolling, selectable dialog whose neutral
 * button calls copy, which masks the text again and puts it on the clipboard.
 */
package com.github.welnerix.mobiledebug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

final class MobileDebugErrorPresenter {
    private static final String PREFS = "mobile_debug_diagnostics";

    /**
     * commit writes synchronously, so the record is on disk before this returns; the text is
     * masked before it is saved.
     */
    static void remember(Context context, String diagnostic) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last", new Date().toString() + "\n"
                + MobileDebugDiagnostic.safeText(diagnostic))
            .commit();
    }

    static boolean hasLast(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("last", "").isEmpty();
    }

    /**
     * A missing clipboard service returns quietly, with no toast.
     */
    static void copy(Context context, String diagnostic) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("手机调试诊断",
            MobileDebugDiagnostic.safeText(diagnostic)));
        Toast.makeText(context, "诊断信息已复制", Toast.LENGTH_SHORT).show();
    }

    static void showLast(Activity activity) {
        // With nothing stored, the default placeholder text is shown, and the copy button would
        // copy it.
        String sentence = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("last", "暂无错误记录");
        TextView text = new TextView(activity);
        text.setText(sentence);
        text.setTextIsSelectable(true);
        text.setTextSize(13);
        text.setTypeface(Typeface.MONOSPACE);
        text.setPadding(24, 16, 24, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity)
            .setTitle("上次手机调试错误")
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .setNeutralButton("复制诊断信息", (dialog, which) -> copy(activity, sentence))
            .show();
    }
}
