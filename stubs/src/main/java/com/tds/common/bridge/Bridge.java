// Stand-in for the maker's engine bridge (com.tds.common.bridge): what a game engine does with a
// registered bridge service. A command is JSON {"service": name, "method": name, "args": {...}};
// each parameter is filled from "args" by its @BridgeParam key, an Activity parameter gets the
// bridge's Activity and a BridgeCallback parameter the caller's callback. A method's return value
// is the call's answer, as a string; asynchronous answers go to the callback.
package com.tds.common.bridge;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class Bridge {
    private static final Gson GSON = new Gson();
    private final Activity activity;
    private final Map<String, IBridgeService> services = new HashMap<>();
    private final Map<String, Class<?>> interfaces = new HashMap<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public void register(IBridgeService service) {
        for (Class<?> type : service.getClass().getInterfaces()) {
            BridgeService annotation = type.getAnnotation(BridgeService.class);
            if (annotation != null) {
                services.put(annotation.value(), service);
                interfaces.put(annotation.value(), type);
            }
        }
    }

    public String call(String command, BridgeCallback callback) {
        JsonObject json = JsonParser.parseString(command).getAsJsonObject();
        String serviceName = json.get("service").getAsString();
        String methodName = json.get("method").getAsString();
        JsonObject args = json.has("args") ? json.getAsJsonObject("args") : new JsonObject();
        Class<?> type = interfaces.get(serviceName);
        if (type == null) {
            throw new IllegalArgumentException("no bridge service " + serviceName);
        }
        for (Method method : type.getMethods()) {
            BridgeMethod bridgeMethod = method.getAnnotation(BridgeMethod.class);
            if (bridgeMethod != null && bridgeMethod.value().equals(methodName)) {
                Object result = invoke(services.get(serviceName), method, args, callback);
                return method.getReturnType() == void.class ? null : String.valueOf(result);
            }
        }
        throw new IllegalArgumentException("no bridge method " + serviceName + "." + methodName);
    }

    private Object invoke(Object service, Method method, JsonObject args, BridgeCallback callback) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (Activity.class.isAssignableFrom(types[i])) {
                values[i] = activity;
            } else if (types[i] == BridgeCallback.class) {
                values[i] = callback;
            } else {
                values[i] = argument(types[i], param(annotations[i]), args);
            }
        }
        try {
            return method.invoke(service, values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(method.getName() + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BridgeParam param(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof BridgeParam) {
                return (BridgeParam) annotation;
            }
        }
        throw new IllegalArgumentException("bridge parameter without @BridgeParam");
    }

    private static Object argument(Class<?> type, BridgeParam param, JsonObject args) {
        JsonElement value = args.get(param.value());
        if (value == null || value.isJsonNull()) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? GSON.fromJson("0", type) : null;
        }
        if (type.isArray() && param.arrayClz() != Object.class) {
            Class<?> arrayType = Array.newInstance(param.arrayClz(), 0).getClass();
            return GSON.fromJson(value, arrayType);
        }
        return GSON.fromJson(value, type);
    }
}
