// Stand-in for RxAndroid 1 (io.reactivex:rxandroid, an AAR) for the relocated RxJava 1: the main
// thread's scheduler, which posts each action to the main looper. Shade relocates it to
// com.taptap.reactor.rxandroid.schedulers.
package rx.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class AndroidSchedulers {
    private AndroidSchedulers() {
    }

    /**
     * A new scheduler on every call; RxAndroid returns one shared scheduler.
     */
    public static Scheduler mainThread() {
        return Schedulers.from(action -> new Handler(Looper.getMainLooper()).post(action));
    }
}
