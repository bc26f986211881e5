// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of the data at a
// location (or of a query's result, children in query order). getValue() answers as Firebase
// does (String, Long, Double, Boolean, or a Map of those); getValue(Class) fills a model through
// its public setX setters and public fields named after the keys.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public Object getValue() {
        return plain(node);
    }

    public <T> T getValue(Class<T> type) {
        return node == null ? null : type.cast(convert(node, type));
    }

    public DataSnapshot child(String path) {
        DatabaseReference c = ref.child(path);
        return new DataSnapshot(c, FirebaseDatabase.get(node, c.path.subList(ref.path.size(), c.path.size())));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return out;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }

    /**
     * Maps always stay maps here. Firebase hands back a List for children keyed 0, 1, 2 and so on,
     * so a stored array reads back as a Map in this stub.
     */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    /**
     * Firebase throws DatabaseException and does not coerce between types. This stub throws
     * IllegalStateException, turns any non-map into a String, and parses numeric text and
     * "true"/"false", so "42" fills an int field with 42.
     */
    private static Object convert(Object v, Class<?> type) {
        if (type == Object.class) return plain(v);
        if (type == String.class) {
            if (v instanceof Map) throw fail(v, type);
            return String.valueOf(v);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (v instanceof Boolean) return v;
            if ("true".equals(v) || "false".equals(v)) return Boolean.valueOf((String) v);
            throw fail(v, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            double d;
            if (v instanceof Number) d = ((Number) v).doubleValue();
            else if (v instanceof String) {
                try {
                    d = Double.parseDouble(((String) v).trim());
                } catch (NumberFormatException e) {
                    throw fail(v, type);
                }
            } else throw fail(v, type);
            if (type == Long.class || type == long.class) return v instanceof Long ? v : (long) d;
            if (type == Integer.class || type == int.class) return (int) d;
            if (type == Double.class || type == double.class) return d;
            if (type == Float.class || type == float.class) return (float) d;
            if (type == Short.class || type == short.class) return (short) d;
            if (type == Byte.class || type == byte.class) return (byte) d;
            throw fail(v, type);
        }
        if (type.isAssignableFrom(Map.class) || type.isAssignableFrom(LinkedHashMap.class)) {
            if (!(v instanceof Map)) throw fail(v, type);
            return plain(v);
        }
        // List and other collection targets, which Firebase fills, end up here and fail, either
        // for lack of a map value or for lack of a no-argument constructor.
        if (!(v instanceof Map)) throw fail(v, type);
        return toBean((Map<?, ?>) v, type);
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        Object bean;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = (String) e.getKey();
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            try {
                Method m = null;
                for (Method candidate : type.getMethods())
                    if (candidate.getName().equals(setter) && candidate.getParameterTypes().length == 1) m = candidate;
                if (m != null) {
                    m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                    continue;
                }
                Field f = publicField(type, key);
                if (f != null) f.set(bean, convert(e.getValue(), f.getType()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Can't set " + key + " on " + type.getName(), ex);
            }
        }
        return bean;
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field f = type.getField(name);
            return java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static RuntimeException fail(Object v, Class<?> type) {
        return new IllegalStateException("Failed to convert value of type "
                + (v instanceof Map ? "java.util.Map" : v.getClass().getName()) + " to " + type.getName());
    }
}
