package com.xd.intl.common.utils;

import android.net.Uri;

import java.util.Map;

public class HttpUtils {
    /**
     * Appends each entry as a query parameter; null values are skipped.
     */
    public static Uri buildUri(Uri uri, Map<String, String> params) {
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                // appendQueryParameter encodes the value, and a key already in the uri is added
                // again, not replaced.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }
}
