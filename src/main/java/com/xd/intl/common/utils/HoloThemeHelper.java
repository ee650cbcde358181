package com.xd.intl.common.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

/**
 * Holo dialog themes draw a blue line under the title; this hides it.
 */
public class HoloThemeHelper {

    public static void fixHoloDialogBlueLine(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        // Looked up by name because the id is not public; 0 means this platform has no such view.
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.getWindow().getDecorView().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
