// Stand-in for the maker's inter-module registry (com.tds.common.isc): a registered service; its
// methods are found by their @IscMethod name and called with arguments matched by assignability.
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Service {
    private final String name;
    private final Class<?> serviceClass;

    Service(String name, Class<?> serviceClass) {
        this.name = name;
        this.serviceClass = serviceClass;
    }

    public Call method(String methodName) throws IscException {
        List<Method> methods = new ArrayList<>();
        for (Method method : serviceClass.getMethods()) {
            IscMethod iscMethod = method.getAnnotation(IscMethod.class);
            if (iscMethod != null && iscMethod.value().equals(methodName) && Modifier.isStatic(method.getModifiers())) {
                methods.add(method);
            }
        }
        if (methods.isEmpty()) {
            throw new IscException("service " + name + " has no method " + methodName);
        }
        return new Call(name + "." + methodName, methods);
    }

    /** The overloads published under one method name. */
    public static final class Call {
        private final String name;
        private final List<Method> methods;

        Call(String name, List<Method> methods) {
            this.name = name;
            this.methods = methods;
        }

        public Object call(Object... args) throws IscException {
            for (Method method : methods) {
                if (accepts(method.getParameterTypes(), args)) {
                    try {
                        return method.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        throw new IscException(name + " failed: " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IscException(name + " is not accessible", e);
                    }
                }
            }
            throw new IscException("no " + name + " accepts " + args.length + " given arguments");
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
                if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> boxed(Class<?> type) {
            if (type == int.class) return Integer.class;
            if (type == boolean.class) return Boolean.class;
            if (type == long.class) return Long.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            return Character.class;
        }
    }
}
