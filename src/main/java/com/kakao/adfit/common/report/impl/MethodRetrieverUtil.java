/*
 * Builds "name=value" lines from a class's public static no-argument get and is methods, inherited
 * ones included. The lines come in the order getMethods returns them, which Java leaves
 * unspecified.
 */
package com.kakao.adfit.common.report.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a class's public static getters that take no argument, and lists their results.
 */
public class MethodRetrieverUtil {

    public static String getMethodAndResults(Class<?> someClass) {
        StringBuilder result = new StringBuilder();
        for (Method method : someClass.getMethods()) {
            String name = method.getName();
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0
                    && (name.startsWith("get") || name.startsWith("is"))) {
                try {
                    // invoke(null) works because only static methods reach this point; a null
                    // result prints as "null".
                    result.append(name).append('=').append(method.invoke(null)).append('\n');
                } catch (Exception e) {
                    // a getter that fails is left out
                }
            }
        }
        return result.toString();
    }
}
