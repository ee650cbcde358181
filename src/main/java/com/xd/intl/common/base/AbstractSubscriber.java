/*
 * Adapts a reactor Subscriber to the SDK's Callback. Each emitted item goes to onCallback with a
 * null error, and each failure goes with a null value and an XDGError.
 */
package com.xd.intl.common.base;

import com.taptap.reactor.Subscriber;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.CallbackStub;
import com.xd.intl.common.utils.TDSLogger;

public class AbstractSubscriber<T> extends Subscriber<T> {
  private Callback<T> mCallback;

  /**
   * The code given to errors that do not arrive as XDGError.
   */
  public static final int COMMON_ERROR = 1028;

  /**
   * The callback must be non-null, because onNext and onError call it without a check.
   */
  public AbstractSubscriber(Callback<T> callback) {
    mCallback = callback;
  }

  @Override public void onStart() {
    super.onStart();
    if (mCallback instanceof CallbackStub) {
      ((CallbackStub) mCallback).onStart();
    }
  }

  @Override public void onCompleted() {
  }

  @Override public void onError(Throwable e) {
    TDSLogger.e(e.getMessage());
    if (e instanceof XDGError) {
      XDGError error = (XDGError) e;
      mCallback.onCallback(null, error);
    } else {
      // Wraps any other exception with code 1028 and its message; the original exception type is
      // not passed on.
      mCallback.onCallback(null, new XDGError(COMMON_ERROR, e.getMessage()));
    }
  }

  @Override public void onNext(T t) {
    mCallback.onCallback(t, null);
  }
}
