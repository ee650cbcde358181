/*
 * Tells the game the user's status changed, with code and message.
 */
package com.xd.intl.common.callback;

public interface XDGUserStatusChangeCallback {
    void userStatusChange(int userStatusChange, String message);
}
