// Stand-in for the maker's inter-module registry (com.tds.common.isc): classes annotated with
// @IscService are registered by name; their @IscMethod static methods are then called by name.
package com.tds.common.isc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IscServiceManager {
    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    private IscServiceManager() {
    }

    public static void register(Class<?> serviceClass) throws IscException {
        IscService service = serviceClass.getAnnotation(IscService.class);
        if (service == null) {
            throw new IscException(serviceClass.getName() + " is not annotated with @IscService");
        }
        SERVICES.put(service.value(), serviceClass);
    }

    public static Service service(String name) throws IscException {
        Class<?> serviceClass = SERVICES.get(name);
        if (serviceClass == null) {
            throw new IscException("service " + name + " is not registered");
        }
        return new Service(name, serviceClass);
    }
}
