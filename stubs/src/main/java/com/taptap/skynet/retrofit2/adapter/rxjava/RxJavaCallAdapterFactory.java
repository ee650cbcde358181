// Stand-in for the maker's relocated Retrofit RxJava adapter: the real adapter-rxjava factory
// (relocated to RealRxJavaCallAdapterFactory) with create(ErrorHandler), which hands every error
// that a call's Observable, Single or Completable emits to the handler.
package com.taptap.skynet.retrofit2.adapter.rxjava;

import com.taptap.skynet.error.ErrorHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import rx.Completable;
import rx.Observable;
import rx.Single;

public final class RxJavaCallAdapterFactory extends CallAdapter.Factory {
    private final CallAdapter.Factory real = retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create();
    private final ErrorHandler errorHandler;

    private RxJavaCallAdapterFactory(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public static RxJavaCallAdapterFactory create() {
        return new RxJavaCallAdapterFactory(null);
    }

    public static RxJavaCallAdapterFactory create(ErrorHandler errorHandler) {
        return new RxJavaCallAdapterFactory(errorHandler);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        @SuppressWarnings("unchecked")
        CallAdapter<Object, Object> adapter = (CallAdapter<Object, Object>) real.get(returnType, annotations, retrofit);
        if (adapter == null || errorHandler == null) {
            return adapter;
        }
        return new CallAdapter<Object, Object>() {
            @Override
            public Type responseType() {
                return adapter.responseType();
            }

            @Override
            public Object adapt(Call<Object> call) {
                Object adapted = adapter.adapt(call);
                if (adapted instanceof Observable) {
                    return ((Observable<?>) adapted).doOnError(errorHandler::error);
                }
                if (adapted instanceof Single) {
                    return ((Single<?>) adapted).doOnError(errorHandler::error);
                }
                if (adapted instanceof Completable) {
                    return ((Completable) adapted).doOnError(errorHandler::error);
                }
                return adapted;
            }
        };
    }
}
