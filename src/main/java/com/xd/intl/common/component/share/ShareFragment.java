/*
 * Headless fragment hosting one share at a time: it keeps the current IShareTask, runs its share
 * on a posted Handler message, forwards activity results to it and releases it when destroyed.
 * Share tasks start LINE through this fragment so that the result comes back here.
 */
package com.xd.intl.common.component.share;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;

@SuppressWarnings("all")
public class ShareFragment extends Fragment {
    public static final String TAG = ShareFragment.class.getSimpleName();
    private IShareTask mShareTask;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    public void startShare(final ShareTask content, final IShareTask shareTask) {
        // A second startShare replaces the stored task without releasing the previous one.
        this.mShareTask = shareTask;
        // new Handler() binds to the calling thread's looper, so share runs on a later message
        // rather than inside this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                shareTask.share(content);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mShareTask != null) {
            mShareTask.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShareTask != null) {
            mShareTask.release();
        }
    }
}
