// Stand-in for the maker's event bus (com.tds.common.reactor.RxBus), over the relocated RxJava 1:
// events posted to the bus reach every subscriber.
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;

import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public final class RxBus {
    private static final RxBus INSTANCE = new RxBus();
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public Events toObservable() {
        return new Events();
    }

    /** The bus's events, as the maker's Observable offers them. */
    public final class Events {
        public Subscription subscribe(Action1<Object> onNext, Action1<Throwable> onError) {
            return bus.subscribe(onNext::call, onError::call);
        }
    }
}
