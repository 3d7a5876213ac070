// Part of the Firebase Realtime Database stand-in (see FirebaseDatabase.java): turns the values
// that the app writes (beans through their getters, maps, numbers, strings) into the stored tree,
// and stored nodes back into beans through their setters, ignoring keys a bean has no setter for.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        // A List goes through the getter scan below rather than being stored by index as Firebase
        // does.
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(entry.getKey()), entry.getValue());
        } else {
            // Only public getters are read here; Firebase's mapper also reads public fields and
            // honours @Exclude and @PropertyName.
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                        || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) continue;
                try {
                    put(map, decapitalize(name.substring(prefix)), method.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Can't read " + name + " of " + value.getClass(), e);
                }
            }
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object node = toTree(value);
        if (node != null) map.put(key, node);
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object node, Class<T> type) {
        if (node == null) return null;
        if (type == Object.class || type.isInstance(node) && !(node instanceof Number)) return (T) node;
        if (node instanceof Number) return (T) number((Number) node, type);
        if (!(node instanceof Map)) throw new IllegalStateException("Can't convert " + node + " to " + type.getName());
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() == 3 || method.getParameterCount() != 1) continue;
                // Keys with no matching setter are skipped silently; Firebase logs a warning for
                // them unless the class has @IgnoreExtraProperties.
                Object child = ((Map<?, ?>) node).get(decapitalize(name.substring(3)));
                if (child != null) method.invoke(bean, fromTree(child, box(method.getParameterTypes()[0])));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make a " + type.getName(), e);
        }
    }

    private static Object number(Number number, Class<?> type) {
        // intValue wraps values outside the int range; Firebase throws instead.
        if (type == Integer.class) return number.intValue();
        if (type == Long.class) return number.longValue();
        if (type == Float.class) return number.floatValue();
        if (type == Double.class) return number.doubleValue();
        if (type == String.class) return number.toString();
        throw new IllegalStateException("Can't convert " + number + " to " + type.getName());
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
