package com.xd.intl.common.component.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;

import java.util.Map;

public class LineShareTaskImpl implements IShareTask {
    /**
     * Every call looks the broadcast manager up by this name, so registering, sending and
     * unregistering in different methods all meet on one channel.
     */
    public static final String LINE_SHARE_BROADCAST = "line_share_broadcast";
    public static final int LINE_SHARE_SUCCESS = 0;
    /**
     * The receiver treats any code other than LINE_SHARE_SUCCESS as failure, not only this one.
     */
    public static final int LINE_SHARE_FAIL = 1;
    private ShareFragment shareFragment;
    private XDGShareCallback xdgShareCallback;

    public LineShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
        this.shareFragment = shareFragment;
        this.xdgShareCallback = xdgShareCallback;
    }

    @Override
    public void share(ShareTask shareTask) {
        final Activity activity = shareFragment.getActivity();

        // With no live activity the share returns without calling the callback at all.
        if (!ActivityUtils.isActivityAlive(activity)) {
            return;
        }
        // Registered before launching, so the failure broadcast sent from the catch below already
        // has a listener.
        SimpleLocalBroadcastManager.BroadcastReceiver receiver = new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int resultCode, Map<String, Object> result) {
                if (xdgShareCallback != null) {
                    if (resultCode == LINE_SHARE_SUCCESS) {
                        xdgShareCallback.shareSuccess();
                    } else {
                        xdgShareCallback.shareFailed("");
                    }
                }
                // Unregistering after the first result makes the receiver handle one share outcome
                // only.
                SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
            }
        };
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).registerReceiver(receiver);

        ShareHolder shareHolder;
        // A failure while building the holder goes straight to the callback rather than through
        // the broadcast.
        try {
            shareHolder = shareTask.holder();
        } catch (Exception e) {
            notifyShareFailed(e);
            return;
        }
        try {
            int shareType = shareHolder.getShareType();
            // Only URI_MESSAGE and URI_IMAGE are handled; URI and PHOTO content reach the else
            // branch and fail as an IllegalArgumentException.
            if (shareType == ShareContentType.URI_MESSAGE) {
                String url = "line://msg/text/" + Uri.encode(shareHolder.getMessage());
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Through the fragment, so that LINE's return reaches onActivityResult.
                shareFragment.startActivityForResult(intent, 0);
            } else if (shareHolder.getShareType() == ShareContentType.URI_IMAGE) {
                if (shareHolder.getImageUri() == null) {
                    throw new IllegalArgumentException();
                }
                // The image URI is appended in its string form without further encoding.
                String url = "line://msg/image/" + shareHolder.getImageUri();
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                shareFragment.startActivityForResult(intent, 0);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).sendBroadcast(LINE_SHARE_FAIL);
            } catch (Exception broadcastException) {
                notifyShareFailed(broadcastException);
            }
        }
    }

    // Reports the failure directly when it cannot go through the broadcast
    private void notifyShareFailed(Exception e) {
        // The callback always gets an empty message; the exception text goes only to the log.
        if (xdgShareCallback != null) {
            xdgShareCallback.shareFailed("");
        }
        Log.e("TDSLogger", "[ TDSLogger ]" + e.getMessage());
    }


    @Override
    public void release() {
        // Called from ShareFragment.onDestroy, so a share still waiting for a result is dropped
        // with the fragment.
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
    }

    /**
     * LINE gives no result code for a shared message: coming back from it counts as success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode, resultCode and data are ignored, so any return from LINE triggers the
        // receiver's shareSuccess path.
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).sendBroadcast(LINE_SHARE_SUCCESS);
    }

}
