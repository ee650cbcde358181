// Stand-in for the maker's own copy of RxJava 1 (com.tds.common.reactor): a one-argument action.
package com.tds.common.reactor.functions;

public interface Action1<T> {
    void call(T t);
}
