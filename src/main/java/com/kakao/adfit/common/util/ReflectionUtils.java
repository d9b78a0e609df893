/*
 * Looks up a public method by name and parameter types and invokes it, so code can call APIs that
 * may be absent at run time.
 */
package com.kakao.adfit.common.util;

import java.lang.reflect.Method;

/**
 * Calls to methods that older platforms may lack.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The public method, or null where the class has none of that name and parameters.
     */
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            // Returning null lets callers test for the method instead of catching an exception.
            return null;
        }
    }

    public static Object invoke(Object target, Method method, Object... args) throws Exception {
        // Exceptions from the call are rethrown; those thrown by the called method itself arrive
        // wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }
}
