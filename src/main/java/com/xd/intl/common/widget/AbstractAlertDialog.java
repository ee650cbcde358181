/*
 * Builds an alert from the tds_alert_dialog layout. The subclass's content view goes in above the
 * layout's own children, and each of the two button TextViews is bound to its Event or hidden.
 * When the dialog starts, the window takes the size the subclass gives. The base class keeps no
 * state of its own.
 */
package com.xd.intl.common.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.intl.common.R;

/**
 * An alert with a content view that the subclass builds and two buttons below it (left and right
 * events). The subclass also gives the window size in pixels as {width, height}.
 */
public abstract class AbstractAlertDialog extends SafeDialogFragment {

    public interface AlertClickCallback {
        void onLeftClick();

        void onRightClick();
    }

    /** A button: its text and what a tap does. */
    public static class Event {
        public final String text;
        public final View.OnClickListener listener;

        public Event(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    public abstract View getContentView();

    public abstract Event leftEvent();

    public abstract Event rightEvent();

    public abstract int[] getLayoutParams();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.tds_alert_dialog, container, false);
        View content = getContentView();
        if (content != null) {
            // Index 0 places the content before the buttons in the LinearLayout.
            root.addView(content, 0);
        }
        bindEvent((TextView) root.findViewById(R.id.tv_alert_left), leftEvent());
        bindEvent((TextView) root.findViewById(R.id.tv_alert_right), rightEvent());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        int[] size = getLayoutParams();
        // The size applies only when both values are positive. A null array or a zero or negative
        // value, such as {0, 600}, leaves the window at its default layout.
        if (dialog != null && dialog.getWindow() != null && size != null && size[0] > 0 && size[1] > 0) {
            dialog.getWindow().setLayout(size[0], size[1]);
        }
    }

    private void bindEvent(TextView button, Event event) {
        // A null Event hides the button with GONE, so it takes no space in the layout.
        if (event == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(event.text);
        button.setOnClickListener(event.listener);
    }
}
