/*
 * Reflection helpers shared by the helper subclasses; each wraps checked reflection exceptions in
 * IllegalArgumentException and keeps the original as the cause, so callers catch a single
 * unchecked type.
 */
package com.velnenor.smartcharger.util.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {

    public static Object getField(Class<?> clazz, String fieldName, Object object) {
        try {
            // getDeclaredField searches only clazz itself, not its superclasses; setAccessible
            // lets private fields be read.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Passing null parameterTypes is treated as an empty array, so it finds a no-argument method.
     */
    protected static Method getMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    protected static Object getInstance(Class<?> clazz, Class<?>[] parameterTypes,
            Object... parameterInstances) {
        try {
            // getConstructor finds only public constructors, unlike the declared lookups above.
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            return constructor.newInstance(parameterInstances);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    protected static Object invokeMethod(Method method, Object object, Object... arguments) {
        try {
            // Pass null as object for static methods; an IllegalArgumentException thrown by invoke
            // for a bad receiver or bad arguments is not wrapped but is already the same type.
            return method.invoke(object, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
