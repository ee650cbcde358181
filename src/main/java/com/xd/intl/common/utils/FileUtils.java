/*
 * Reads a whole asset file into a string as UTF-8 using Okio. The result is an empty string when
 * the context check fails or the asset cannot be opened or read, so callers cannot tell a missing
 * asset from an empty one.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.taptap.skynet.okio.BufferedSource;
import com.taptap.skynet.okio.Okio;

import java.io.IOException;

public class FileUtils {
    public static String getJsonFromAssetsFile(Context context, String path) {
        if (Utils.checkIsNull(context)) {
            return "";
        }

        String jsonString = "";
        AssetManager asset = context.getAssets();
        try {
            // readUtf8 consumes the source to its end, so the full file is returned in one piece.
            BufferedSource buffer = Okio.buffer(Okio.source(asset.open(path)));
            jsonString = buffer.readUtf8();
            buffer.close();
        } catch (IOException ex) {
        }
        return jsonString;
    }

}
