// Stand-in for RxAndroid 2's AndroidSchedulers (served only as an AAR): mainThread() runs work on
// the Android main looper.
package io.reactivex.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class AndroidSchedulers {

    private static final Scheduler MAIN_THREAD =
            Schedulers.from(new Handler(Looper.getMainLooper())::post);

    private AndroidSchedulers() {
    }

    /**
     * Unlike RxAndroid, no RxAndroidPlugins hook can replace this scheduler.
     */
    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
