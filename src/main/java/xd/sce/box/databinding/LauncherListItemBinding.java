/*
 * Wraps the launcher_list_item layout, whose whole content is a single TextView, so the root view
 * and text1 are the same object. bind rejects a null view with a NullPointerException and
 * otherwise casts it; inflate adds the view to the parent only when attachToRoot is true.
 */
package xd.sce.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import xd.sce.box.R;

public final class LauncherListItemBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView text1;

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static LauncherListItemBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static LauncherListItemBinding inflate(LayoutInflater layoutInflater,
            ViewGroup root, boolean attachToRoot) {
        View view = layoutInflater.inflate(R.layout.launcher_list_item, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    public static LauncherListItemBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }

        // No child lookup is done because the root itself is the text view; a root of any other
        // type fails here with ClassCastException.
        TextView text1 = (TextView) view;
        return new LauncherListItemBinding((TextView) view, text1);
    }

    private LauncherListItemBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }
}
