// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore, not served by any reachable
// registry): a working in-memory document store. Documents live in this process, keyed by their full path
// ("users/{uid}/devices/primary"); results come back through real play-services-tasks Task objects, whose
// listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document data by full document path. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        String[] parts = path.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((parts.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an "
                    + (collection ? "odd" : "even") + " number of segments, but " + path + " has " + parts.length);
        }
        return path;
    }

    /** Runs a transaction function once with a transaction on this store. */
    public static Task e(FirebaseFirestore firestore, Transaction.Function function,
                  com.google.firebase.firestore.core.Transaction internal) {
        try {
            return Tasks.forResult(function.apply(new Transaction(internal, firestore)));
        } catch (FirebaseFirestoreException ex) {
            return Tasks.forException(ex);
        }
    }

    // ---- store operations (one lock: the store) ----

    synchronized Map<String, Object> read(String docPath) {
        Map<String, Object> data = documents.get(docPath);
        return data == null ? null : deepCopy(data);
    }

    synchronized void write(String docPath, Map<String, Object> data, boolean merge) {
        Map<String, Object> encoded = encodeMap(data);
        Map<String, Object> existing = documents.get(docPath);
        if (merge && existing != null) {
            mergeInto(existing, encoded);
        } else {
            documents.put(docPath, encoded);
        }
    }

    /** Applies field updates (dotted paths reach into maps); fails when the document does not exist. */
    synchronized boolean update(String docPath, Map<String, Object> updates) {
        Map<String, Object> existing = documents.get(docPath);
        if (existing == null) {
            return false;
        }
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            String[] segments = e.getKey().split("\\.");
            Map<String, Object> target = existing;
            for (int i = 0; i < segments.length - 1; i++) {
                Object child = target.get(segments[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    target.put(segments[i], child);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) child;
                target = next;
            }
            target.put(segments[segments.length - 1], encode(e.getValue()));
        }
        return true;
    }

    synchronized void remove(String docPath) {
        documents.remove(docPath);
    }

    /** Paths and data of the documents directly inside a collection, in document-id order. */
    synchronized List<Map.Entry<String, Map<String, Object>>> list(String collectionPath) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix, true).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) {
                break;
            }
            if (key.indexOf('/', prefix.length()) < 0) {
                out.add(new java.util.AbstractMap.SimpleImmutableEntry<>(key, deepCopy(e.getValue())));
            }
        }
        return out;
    }

    // ---- value encoding (what Firestore stores: Long, Double, String, Boolean, Timestamp, List, Map ...) ----

    static Map<String, Object> encodeMap(Map<?, ?> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            out.put(String.valueOf(e.getKey()), encode(e.getValue()));
        }
        return out;
    }

    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof FieldValue) {
            // serverTimestamp(): the "server" is this store, so its clock stamps the write.
            return Timestamp.now();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            return encodeMap((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                out.add(encode(o));
            }
            return out;
        }
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(encode(java.lang.reflect.Array.get(value, i)));
            }
            return out;
        }
        return encodeBean(value);
    }

    /** A custom object is stored as a map of its public fields and getters. */
    private static Map<String, Object> encodeBean(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : bean.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                continue;
            }
            try {
                out.put(f.getName(), encode(f.get(bean)));
            } catch (IllegalAccessException ignored) {
            }
        }
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = m.getName();
            String prop = null;
            if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) {
                prop = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
                prop = name.substring(2);
            }
            if (prop == null) {
                continue;
            }
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            if (out.containsKey(prop)) {
                continue;
            }
            try {
                out.put(prop, encode(m.invoke(bean)));
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> deepCopy(Map<String, Object> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            out.put(e.getKey(), copyValue(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object v) {
        if (v instanceof Map) {
            return deepCopy((Map<String, Object>) v);
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                out.add(copyValue(o));
            }
            return out;
        }
        return v;
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static <T> Task<T> done(T result) {
        return Tasks.forResult(result);
    }

    static <T> Task<T> failed(Exception e) {
        return Tasks.forException(e);
    }
}
