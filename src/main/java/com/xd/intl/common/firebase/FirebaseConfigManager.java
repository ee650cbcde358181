/*
 * Stores a per-user push message switch in shared preferences, under the prefix followed by the
 * user id.
 */
package com.xd.intl.common.firebase;

import com.xd.intl.common.utils.SP;

/**
 * Whether each user receives push messages; on unless the user turned them off.
 */
public class FirebaseConfigManager {
    private static final String SP_NAME = "xdg_firebase_config";
    private static final String KEY_MESSAGE_ENABLE = "message_enable_";
    private static final FirebaseConfigManager INSTANCE = new FirebaseConfigManager();

    public static FirebaseConfigManager getInstance() {
        return INSTANCE;
    }

    public void enableFirebaseMessage(String userId, boolean enable) {
        SP.getSP(SP_NAME).putBoolean(KEY_MESSAGE_ENABLE + userId, enable);
    }

    /**
     * Defaults to true, so a user who never switched it gets messages; a null userId reads the key
     * "message_enable_null".
     */
    public boolean isFirebaseMessageEnabled(String userId) {
        return SP.getSP(SP_NAME).getBoolean(KEY_MESSAGE_ENABLE + userId, true);
    }
}
