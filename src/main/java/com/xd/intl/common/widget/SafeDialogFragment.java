package com.xd.intl.common.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the SDK's dialogs: no title by default, a full-screen helper, and a show that still
 * works after the activity has saved its state.
 */
public class SafeDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call setStyle in their own onCreate replace this default.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // The state is already saved: add the dialog anyway instead of crashing the game.
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Makes the dialog window fill the screen with a transparent background, so the layout draws
     * its own frame. Call it before super.onStart().
     */
    protected void setupDialogFullScreen() {
        Dialog dialog = getDialog();
        // Does nothing while there is no dialog or window.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        // The transparent background drops the default dialog frame; MATCH_PARENT on both sides
        // fills the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
