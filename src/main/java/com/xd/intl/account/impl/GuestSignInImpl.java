/*
 * Signs in as a guest at once, with no UI. It calls `signInStart`, then `signInSuccess` with a
 * `GUEST` token whose id is the session's guest unique id; in the CN region, a non-empty id from
 * `GUIDHelper` replaces it. The token's third field is always an empty string.
 */
package com.xd.intl.account.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.xd.intl.account.base.ISignInTask;
import com.xd.intl.account.callback.AuthorizationSaveThirdTokenStub;
import com.xd.intl.account.entity.LoginEntryType;
import com.xd.intl.account.entity.SignInToken;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.GUIDHelper;
import com.xd.intl.common.utils.XDConfigManager;

public class GuestSignInImpl implements ISignInTask {

    private AuthorizationSaveThirdTokenStub mCallback;

    public GuestSignInImpl(AuthorizationSaveThirdTokenStub stub) {
        mCallback = stub;
    }

    @Override
    public void login() {
        mCallback.signInStart();

        String guestId = CurrentSessionDataManager.getInstance().getGuestUniqueID();
        //china 获取guest的id
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            String uid = GUIDHelper.INSTANCE.getUID();
            if (!TextUtils.isEmpty(uid)) {
                // An empty or null uid keeps the session guest id, so the CN region still yields
                // some id.
                guestId = uid;
            }
        }

        mCallback.signInSuccess(LoginEntryType.GUEST, new SignInToken(LoginEntryType.GUEST.getType(),
                guestId,
                ""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //not support
    }

    @Override
    public void release() {
        // After release the callback is gone, so `login` must not be called again on this
        // instance.
        mCallback = null;
    }
}
