// Stand-in for the maker's utilities (com.tds.common.utils): density conversion.
package com.tds.common.utils;

import android.content.Context;

public final class UIUtils {
    private UIUtils() {
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
