/*
 * Binds the activity_launcher layout, whose root is a LinearLayout, to a typed holder that exposes
 * its ExpandableListView with the platform id android.R.id.list. inflate never lets the inflater
 * attach the view; it adds the view to the parent itself when asked and then hands it to bind.
 * bind fails with a NullPointerException naming the missing id when the list child is not found.
 */
package xd.sce.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import xd.sce.box.R;

public final class ActivityLauncherBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ExpandableListView list;

    private ActivityLauncherBinding(LinearLayout rootView,
            ExpandableListView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLauncherBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityLauncherBinding inflate(LayoutInflater layoutInflater,
            ViewGroup root, boolean attachToRoot) {
        // Inflating with false and calling addView below keeps the parent's layout params without
        // attaching twice; with attachToRoot true and a null root, addView throws.
        View view = layoutInflater.inflate(R.layout.activity_launcher, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    public static ActivityLauncherBinding bind(View view) {
        int id;
        // A found child returns from inside this labeled block, and breaking out falls through to
        // the error path with id still holding the id to name in the message.
        missingId: {
            id = android.R.id.list;
            ExpandableListView list = ViewBindings.findChildViewById(view, id);
            if (list == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ActivityLauncherBinding((LinearLayout) view, list);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
