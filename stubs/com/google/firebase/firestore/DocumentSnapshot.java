// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore, not served): a copy of one
// document of the in-memory store at read time, with Firestore's typed getters and toObject mapping.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {

    static final Object MISSING = new Object();

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.deepCopy(data);
    }

    public boolean contains(String field) {
        return data != null && lookup(data, field) != MISSING;
    }

    public Object get(String field) {
        if (data == null) {
            return null;
        }
        Object v = lookup(data, field);
        return v == MISSING ? null : v;
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    public Date getDate(String field) {
        Timestamp t = getTimestamp(field);
        return t == null ? null : t.toDate();
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return toBean(data, valueType, getId());
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }

    /** Value at a field path ("a.b" reaches into maps), or MISSING. */
    @SuppressWarnings("unchecked")
    static Object lookup(Map<String, Object> data, String fieldPath) {
        Object current = data;
        for (String segment : fieldPath.split("\\.")) {
            if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(segment)) {
                return MISSING;
            }
            current = ((Map<String, Object>) current).get(segment);
        }
        return current;
    }

    // ---- mapping stored values onto a class: public fields and setters, by name ----

    static <T> T toBean(Map<String, Object> map, Class<T> type, String docId) {
        T bean;
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String name = e.getKey();
            Method setter = findSetter(type, name);
            try {
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0], name));
                    continue;
                }
                Field f = findField(type, name);
                if (f != null) {
                    f.set(bean, convert(e.getValue(), f.getGenericType(), name));
                }
                // Fields the class lacks are ignored, as Firestore does (it only logs a warning).
            } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException ex) {
                throw new RuntimeException("Could not set field " + name + " of " + type.getName(), ex);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        try {
            Field f = type.getField(name);
            int mod = f.getModifiers();
            return Modifier.isStatic(mod) || Modifier.isFinal(mod) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type target, String name) {
        Class<?> raw = target instanceof Class ? (Class<?>) target
                : target instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) target).getRawType() : Object.class;
        if (v == null) {
            if (raw.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Null value for primitive field " + name);
            }
            return null;
        }
        if (raw == Object.class) {
            return v;
        }
        if (raw == String.class) {
            if (v instanceof String) return v;
        } else if (raw == int.class || raw == Integer.class) {
            if (v instanceof Number) return ((Number) v).intValue();
        } else if (raw == long.class || raw == Long.class) {
            if (v instanceof Number) return ((Number) v).longValue();
        } else if (raw == double.class || raw == Double.class) {
            if (v instanceof Number) return ((Number) v).doubleValue();
        } else if (raw == float.class || raw == Float.class) {
            if (v instanceof Number) return ((Number) v).floatValue();
        } else if (raw == short.class || raw == Short.class) {
            if (v instanceof Number) return ((Number) v).shortValue();
        } else if (raw == boolean.class || raw == Boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (raw == Timestamp.class) {
            if (v instanceof Timestamp) return v;
        } else if (raw == Date.class) {
            if (v instanceof Timestamp) return ((Timestamp) v).toDate();
        } else if (raw.isEnum()) {
            if (v instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) v);
        } else if (List.class.isAssignableFrom(raw)) {
            if (v instanceof List) {
                Type item = target instanceof ParameterizedType ? ((ParameterizedType) target).getActualTypeArguments()[0] : Object.class;
                List<Object> out = new ArrayList<>();
                for (Object o : (List<Object>) v) {
                    out.add(convert(o, item, name));
                }
                return out;
            }
        } else if (Map.class.isAssignableFrom(raw)) {
            if (v instanceof Map) {
                Type val = target instanceof ParameterizedType ? ((ParameterizedType) target).getActualTypeArguments()[1] : Object.class;
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    out.put(e.getKey(), convert(e.getValue(), val, name));
                }
                return out;
            }
        } else if (raw == DocumentReference.class) {
            if (v instanceof DocumentReference) return v;
        } else if (v instanceof Map) {
            return toBean((Map<String, Object>) v, raw, null);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + raw.getSimpleName() + " (found in field '" + name + "')");
    }
}
