package com.xd.intl.common.net.client.convert;

import com.google.gson.JsonObject;

/**
 * Looks at a reply's envelope before its data is converted; throws to fail the call.
 */
public interface RespInterceptor {
    void intercept(JsonObject response);
}
