package com.xd.intl.common.net.client.convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xd.intl.common.base.XDGError;

/**
 * Fails a call whose envelope carries an error code: any code but 200 becomes an XDGError with
 * the reply's code, error_msg and detail.
 */
public class NetServerErrorChecker implements RespInterceptor {
    public static final int SUCCESS_CODE = 200;

    @Override
    public void intercept(JsonObject response) {
        // Expects "code" to be present and numeric; GsonConverterFactory calls interceptors only
        // for objects that have that key.
        int code = response.get("code").getAsInt();
        if (code != SUCCESS_CODE) {
            throw new XDGError(code, string(response.get("error_msg")), string(response.get("detail")));
        }
    }

    private static String string(JsonElement element) {
        // A missing or JSON-null field gives null, not the text "null".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
