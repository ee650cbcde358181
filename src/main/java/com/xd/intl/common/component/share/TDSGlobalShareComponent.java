/*
 * Enum singleton whose share(activity) returns a new ShareTask on each call.
 */
package com.xd.intl.common.component.share;

import android.app.Activity;
import android.content.Context;

public enum TDSGlobalShareComponent {

    INSTANCE;


    public void init(Context context, String weChatAppId) {
    }

    public ShareTask share(Activity activity) {
        return new ShareTask(activity);
    }

}
