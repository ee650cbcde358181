/*
 * Fills the FACEBOOK slot of ShareTaskFactory, which also falls back to it for unknown types;
 * share only builds the holder, and the other methods have no effect.
 */
package com.xd.intl.common.component.share;

import android.content.Intent;

public class FacebookShareTaskImpl implements IShareTask {

    public FacebookShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
    }

    @Override
    public void share(ShareTask shareTask) {
        shareTask.holder();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void release() {

    }

}
