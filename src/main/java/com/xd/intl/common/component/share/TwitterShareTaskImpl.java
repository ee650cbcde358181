/*
 * Shares through TwitterShareActivity: share copies the holder's message, link URI and image URI
 * into intent extras, starts that activity and waits on the TWITTER_SHARE_BROADCAST channel for a
 * result code. This class only listens on that channel and never sends to it; code 0 means success
 * and any other code failure. The receiver unregisters after its first result, on a launch error,
 * or when release is called from the fragment's onDestroy. onActivityResult takes no part because
 * the activity is started without a request for a result.
 */
package com.xd.intl.common.component.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xd.intl.common.component.share.bridge.TwitterShareActivity;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;

import java.util.Map;

@SuppressWarnings("all")
public class TwitterShareTaskImpl implements IShareTask {
    public static final String TWITTER_SHARE_BROADCAST = "twitter_share_broadcast";
    public static final int TWITTER_SHARE_SUCCESS = 0;
    public static final int TWITTER_SHARE_FAIL = 1;
    private ShareFragment shareFragment;
    private XDGShareCallback xdgShareCallback;

    public TwitterShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
        this.shareFragment = shareFragment;
        this.xdgShareCallback = xdgShareCallback;
    }

    @Override
    public void share(ShareTask shareTask) {
        final Activity activity = shareFragment.getActivity();
        // A dead activity is reported as shareFailed(""), unlike LINE, which returns silently.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed("");
            }
            return;
        }
        SimpleLocalBroadcastManager.BroadcastReceiver receiver = new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> result) {
                if (xdgShareCallback != null) {
                    if (resultCode == TWITTER_SHARE_SUCCESS) {
                        xdgShareCallback.shareSuccess();
                    } else {
                        xdgShareCallback.shareFailed("");
                    }
                }
                SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_SHARE_BROADCAST).unRegisterReceiver();
            }
        };
        // Registered before starting the activity so a result broadcast cannot arrive without a
        // listener.
        SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_SHARE_BROADCAST).registerReceiver(receiver);
        try {
            ShareHolder shareHolder = shareTask.holder();
            Intent intent = new Intent(activity, TwitterShareActivity.class);
            // The content type is not checked here: any holder works, and null or empty strings
            // are simply left out of the extras.
            if (!TextUtils.isEmpty(shareHolder.getMessage())) {
                intent.putExtra(TwitterShareActivity.EXTRA_MESSAGE, shareHolder.getMessage());
            }
            if (!TextUtils.isEmpty(shareHolder.getUri())) {
                intent.putExtra(TwitterShareActivity.EXTRA_URI, shareHolder.getUri());
            }
            if (shareHolder.getImageUri() != null) {
                // Passed as a string extra, which TwitterShareActivity receives under
                // EXTRA_IMAGE_URI.
                intent.putExtra(TwitterShareActivity.EXTRA_IMAGE_URI, shareHolder.getImageUri().toString());
            }
            // Started from the activity rather than the fragment, so no result is routed back
            // through ShareFragment.
            activity.startActivity(intent);
        } catch (Exception exception) {
            Log.e("TDSLogger", "[ TDSLogger ]" + exception.getMessage());
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed("");
            }
            // Unregistering on failure stops a later broadcast from producing a second result for
            // this share.
            SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_SHARE_BROADCAST).unRegisterReceiver();
        }
    }

    @Override
    public void release() {
        SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_SHARE_BROADCAST).unRegisterReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }
}
