/*
 * Clears the boolean field mOnlyIndeterminate on any object through reflection, searching the
 * object's class and then its superclasses for the field and opening access to it when needed.
 */
package com.pelnotra.yomobads.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ProgressBarHelper {
    /**
     * getDeclaredField only sees fields declared on the exact class, so the loop climbs the
     * superclasses and returns null once it reaches Object.
     */
    private static Field findField(Class<?> clazz, String name) {
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    private static Field findField(Object instance, String name) {
        Class clazz = instance.getClass();
        return findField(clazz, name);
    }

    /**
     * A missing field throws IllegalArgumentException, while a failed write is only logged.
     */
    public static void disableIndeterminate(Object target) {
        Field field = findField(target, "mOnlyIndeterminate");
        if (field == null) {
            throw new IllegalArgumentException(
                    "Could not find field [mOnlyIndeterminate] on target [" + target + "]");
        }
        makeAccessible(field);
        try {
            field.set(target, false);
        } catch (IllegalAccessException e) {
            Log.e("zbkc", "", e);
        }
    }

    private static void makeAccessible(Field field) {
        // setAccessible is called only when the field or its declaring class is not public;
        // otherwise the plain set already works.
        if (!Modifier.isPublic(field.getModifiers()) ||
                !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
            field.setAccessible(true);
        }
    }
}
