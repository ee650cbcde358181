/*
 * Creates the report page dialog, storing its title and URL in the arguments under the keys of
 * WebViewDialogFragment.
 */
package com.xd.intl.common.widget;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The customer-service / report page: a full-screen web dialog with the given title.
 */
public class ReportDialogFragment extends WebViewDialogFragment {

    public static ReportDialogFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        // A null or empty title or URL is left out of the arguments rather than stored as empty.
        if (!TextUtils.isEmpty(title)) {
            args.putString(ARGUMENT_TITLE, title);
        }
        if (!TextUtils.isEmpty(url)) {
            args.putString(ARGUMENT_URL, url);
        }
        ReportDialogFragment fragment = new ReportDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
