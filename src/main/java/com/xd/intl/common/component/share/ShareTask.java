/*
 * Fluent front end for one share: the add and set calls fill a ShareHolder.Builder and each also
 * sets the content type, so the last call decides it, and share attaches a ShareFragment to the
 * activity and hands it the platform task from ShareTaskFactory. Content is read only when the
 * platform task calls holder().
 */
package com.xd.intl.common.component.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

@SuppressWarnings("all")
public class ShareTask {
    private Activity mActivity;
    private ShareHolder.Builder mBuilder;

    public ShareTask(Activity activity) {
        this.mActivity = activity;
        mBuilder = new ShareHolder.Builder();
    }


    public ShareTask addUri(String uri) {
        mBuilder.setLinkUri(uri)
                .shareContentType(ShareContentType.URI);
        return this;
    }

    public ShareTask addDescription(String uri, String description) {
        mBuilder.setLinkUri(uri)
                .setMessage(description)
                .shareContentType(ShareContentType.URI_MESSAGE);
        return this;
    }


    public ShareTask addBitmap(Bitmap bitmap) {
        mBuilder.addBitmap(bitmap)
                .shareContentType(ShareContentType.PHOTO);
        return this;
    }


    public ShareTask setImageUri(Uri imageUri){
        mBuilder.setImageUri(imageUri)
                .shareContentType(ShareContentType.URI_IMAGE);
        return this;
    }

    /**
     * Builds a fresh holder from the current builder state on each call.
     */
    public ShareHolder holder() {
        return mBuilder.builder();
    }


    public void share(@XDGShareType.Type int type, XDGShareCallback callback) {
        // Reusing the fragment by tag means repeated shares on one activity go through a single
        // fragment.
        ShareFragment shareFragment = (ShareFragment) mActivity.getFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (shareFragment == null) {
            shareFragment = ShareFragment.newInstance();
            // commitNowAllowingStateLoss adds the fragment before the next line; older versions
            // only queue the commit, and both variants avoid an exception after the activity's
            // state has been saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mActivity.getFragmentManager().beginTransaction().add(shareFragment, ShareFragment.TAG)
                        .commitNowAllowingStateLoss();
            } else {
                mActivity.getFragmentManager().beginTransaction().add(shareFragment, ShareFragment.TAG)
                        .commitAllowingStateLoss();
            }

        }
        shareFragment.startShare(this,ShareTaskFactory.createShareTask(type,shareFragment,callback));
    }
}
