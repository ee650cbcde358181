// Stand-in for the maker's repackaged androidx ContextCompat: resolves colours and drawables
// through the context's theme.
package tds.androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Needs API 23; androidx ContextCompat falls back to Resources below it.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
