/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot (see FirebaseDatabase): a key
 * and the plain value read there. Objects are stored as their public fields, by name.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(fromPlain(mValue, valueType));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.valueAt(mValue, FirebaseDatabase.split(path)) != null;
    }

    /** Numbers become Long or Double; a Date is copied; an object becomes a map of its fields. */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        TreeMap<String, Object> fields = new TreeMap<>();
        try {
            // Only public fields are read here, unlike the real client, which also maps an
            // object's public getters.
            for (Field field : value.getClass().getFields()) {
                Object fieldValue = toPlain(field.get(value));
                if (!Modifier.isStatic(field.getModifiers()) && fieldValue != null) {
                    fields.put(field.getName(), fieldValue);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot store " + value.getClass(), e);
        }
        return fields.isEmpty() ? null : fields;
    }

    /** Rebuilds an object through its no-argument constructor and its public fields. */
    private static Object fromPlain(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == Date.class) {
            return new Date(((Date) value).getTime());
        }
        if (!(value instanceof Map) || type == Object.class) {
            return value;
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Values are set only through public fields; setters are not called, as they are by
            // the real client.
            for (Field field : type.getFields()) {
                Object fieldValue = fromPlain(((Map<?, ?>) value).get(field.getName()), field.getType());
                if (!Modifier.isStatic(field.getModifiers()) && fieldValue != null) {
                    field.set(object, fieldValue);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type, e);
        }
    }
}
