/*
 * Reports whether binding an account succeeded, with the error otherwise.
 */
package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

public interface XDGBindResultCallback {
    void onBindResult(boolean success, XDGError error);
}
