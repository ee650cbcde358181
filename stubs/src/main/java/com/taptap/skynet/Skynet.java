// Stand-in for the maker's network registry (com.taptap.skynet): Retrofit instances registered by
// name, and the services created from them.
package com.taptap.skynet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Retrofit;

public final class Skynet {
    private static final Skynet INSTANCE = new Skynet();
    private final Map<String, Retrofit> retrofits = new ConcurrentHashMap<>();

    public static Skynet getInstance() {
        return INSTANCE;
    }

    public void registerRetrofit(String name, Retrofit retrofit) {
        retrofits.put(name, retrofit);
    }

    public static <T> T getService(String name, Class<T> service) {
        Retrofit retrofit = INSTANCE.retrofits.get(name);
        if (retrofit == null) {
            throw new IllegalStateException("no Retrofit registered as " + name);
        }
        return retrofit.create(service);
    }
}
