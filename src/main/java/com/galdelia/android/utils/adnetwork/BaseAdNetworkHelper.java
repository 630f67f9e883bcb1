package com.galdelia.android.utils.adnetwork;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads members of an ad network's ad-data object by name, so that no helper depends on the
 * network's SDK. A subclass sets the statics below once, in its static initializer.
 */
public abstract class BaseAdNetworkHelper {
    protected static String logTag = BaseAdNetworkHelper.class.getSimpleName();
    protected static String helperObjectName;
    /** Read the object's own declared fields when set, its methods of no arguments otherwise. */
    protected static boolean useFields;

    /**
     * The member called name as a string, or null when it is missing or can't be read.
     */
    protected static String getString(Object data, String name, String key) {
        Object value = getValue(data, name, key);
        return value == null ? null : value.toString();
    }

    /**
     * The member called name as a double, or 0 when it is missing or can't be read.
     */
    protected static double getDouble(Object data, String name, String key) {
        Object value = getValue(data, name, key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static Object getValue(Object data, String name, String key) {
        try {
            if (useFields) {
                Field field = data.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return field.get(data);
            }
            return data.getClass().getMethod(name).invoke(data);
        } catch (Exception e) {
            Log.d(logTag, "Could not read " + key + " from " + helperObjectName + " data", e);
            return null;
        }
    }
}
