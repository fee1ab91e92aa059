/*
 * Obtains a vertex consumer from a buffer provider for a render layer, and merges several
 * consumers into one, by finding the needed methods reflectively. The getBuffer method found for
 * each provider class is cached in concurrent maps, and the union method is cached in static
 * fields. A class whose lookup or call fails once is recorded as missing and not tried again.
 * Failures yield null from getBuffer, or the last array element from union.
 */
package me.elroto.customglint.render;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1921;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4720;

public final class CustomGlintVertexConsumerBridge {
    /**
     * A provider class is in at most one of these maps after getBuffer has run for it.
     */
    private static final Map<Class<?>, Method> METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Boolean> MISSING = new ConcurrentHashMap<>();
    private static Method unionMethod;
    private static boolean unionMissing;

    private CustomGlintVertexConsumerBridge() {
    }

    public static class_4588 getBuffer(class_4597 provider, class_1921 layer) {
        if (provider == null || layer == null) {
            return null;
        }

        Class<?> providerClass = provider.getClass();
        Method method = METHODS.get(providerClass);
        if (method == null && !MISSING.containsKey(providerClass)) {
            method = findMethod(providerClass, layer.getClass());
            if (method == null) {
                MISSING.put(providerClass, Boolean.TRUE);
            } else {
                METHODS.put(providerClass, method);
            }
        }

        if (method == null) {
            return null;
        }

        try {
            Object value = method.invoke(provider, layer);
            // A non-consumer result gives null but leaves the cached method in place.
            return value instanceof class_4588 consumer ? consumer : null;
        } catch (Throwable ignored) {
            // A failed invoke moves the class from METHODS to MISSING, so later calls return null
            // at once.
            METHODS.remove(providerClass);
            MISSING.put(providerClass, Boolean.TRUE);
            return null;
        }
    }

    public static class_4588 union(class_4588[] consumers) {
        if (consumers == null || consumers.length == 0) {
            return null;
        }

        Method method = unionMethod;
        if (method == null && !unionMissing) {
            method = findUnionMethod();
            if (method == null) {
                unionMissing = true;
            } else {
                unionMethod = method;
            }
        }

        if (method == null) {
            // With no merge method, the last consumer stands in; e.g. for three consumers,
            // consumers[2].
            return consumers[consumers.length - 1];
        }

        try {
            // The cast passes the array as the single argument instead of spreading it as varargs.
            Object value = method.invoke(null, (Object) consumers);
            return value instanceof class_4588 consumer ? consumer : consumers[consumers.length - 1];
        } catch (Throwable ignored) {
            unionMethod = null;
            unionMissing = true;
            return consumers[consumers.length - 1];
        }
    }

    /**
     * Among public methods, a known name wins at once; otherwise the last public match becomes the
     * fallback. Declared methods up the superclass chain are then searched the same way, and a
     * declared match is used only when no public one was found.
     */
    private static Method findMethod(Class<?> providerClass, Class<?> layerClass) {
        Method fallback = null;
        for (Method method : providerClass.getMethods()) {
            if (!matches(method, layerClass)) {
                continue;
            }

            if (isKnownName(method.getName())) {
                method.setAccessible(true);
                return method;
            }

            fallback = method;
        }

        for (Class<?> type = providerClass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!matches(method, layerClass)) {
                    continue;
                }

                if (isKnownName(method.getName())) {
                    method.setAccessible(true);
                    return method;
                }

                if (fallback == null) {
                    fallback = method;
                }
            }
        }

        if (fallback != null) {
            fallback.setAccessible(true);
        }

        return fallback;
    }

    /**
     * Takes the first static method on class_4720 that accepts a class_4588 array and returns a
     * class_4588 subtype.
     */
    private static Method findUnionMethod() {
        for (Method method : class_4720.class.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }

            Class<?> parameter = method.getParameterTypes()[0];
            if (!parameter.isArray() || parameter.getComponentType() != class_4588.class || !class_4588.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }

            try {
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    private static boolean matches(Method method, Class<?> layerClass) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
            return false;
        }

        if (!class_4588.class.isAssignableFrom(method.getReturnType())) {
            return false;
        }

        Class<?> parameter = method.getParameterTypes()[0];
        // Accepts a parameter that can receive the actual layer class, or one that is any
        // class_1921 subtype.
        return parameter.isAssignableFrom(layerClass) || class_1921.class.isAssignableFrom(parameter);
    }

    private static boolean isKnownName(String name) {
        return name.equals("getBuffer")
            || name.equals("method_22991")
            || name.equals("method_73477");
    }
}
