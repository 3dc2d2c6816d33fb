// Stand-in for com.google.firebase.firestore.Query (firebase-firestore, not served): filters, orders and limits
// the documents of one collection of the in-memory store, as Firestore does (a document lacking an orderBy or
// filter field is left out; without orderBy, documents come in id order).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Filter {
        final String field;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query withFilter(Filter f) {
        List<Filter> fs = new ArrayList<>(filters);
        fs.add(f);
        return new Query(firestore, collectionPath, fs, orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(new Filter(field, "==", FirebaseFirestore.encode(value)));
    }

    public Query whereGreaterThan(String field, Object value) {
        return withFilter(new Filter(field, ">", FirebaseFirestore.encode(value)));
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> os = new ArrayList<>(orders);
        os.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, os, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit);
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        CollectionReference collection = new CollectionReference(firestore, collectionPath);
        for (Map.Entry<String, Map<String, Object>> e : firestore.list(collectionPath)) {
            Map<String, Object> data = e.getValue();
            if (!matches(data)) {
                continue;
            }
            String id = e.getKey().substring(collectionPath.length() + 1);
            matches.add(new QueryDocumentSnapshot(collection.document(id), data));
        }
        if (!orders.isEmpty()) {
            Collections.sort(matches, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    for (Order o : orders) {
                        int c = compareValues(a.get(o.field), b.get(o.field));
                        if (c != 0) {
                            return o.direction == Direction.DESCENDING ? -c : c;
                        }
                    }
                    // Ties break on the document id, in the direction of the last ordering.
                    int c = a.getId().compareTo(b.getId());
                    return orders.get(orders.size() - 1).direction == Direction.DESCENDING ? -c : c;
                }
            });
        }
        if (limit > 0 && matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, (int) limit));
        }
        return FirebaseFirestore.done(new QuerySnapshot(this, matches));
    }

    /** A query read through a snapshot listener: its first snapshot, or its error, completes the read. */
    @SuppressWarnings("unchecked")
    static void b(TaskCompletionSource result, TaskCompletionSource registration, Source source,
                  QuerySnapshot snapshot, FirebaseFirestoreException error) {
        // Registration and source are ignored here. The library instead removes the listener once
        // the first snapshot arrives. It also fails a Source.SERVER read whose snapshot came only
        // from cache with UNAVAILABLE.
        if (error != null) {
            result.trySetException(error);
        } else {
            result.trySetResult(snapshot);
        }
    }

    private boolean matches(Map<String, Object> data) {
        for (Order o : orders) {
            if (DocumentSnapshot.lookup(data, o.field) == DocumentSnapshot.MISSING) {
                return false;
            }
        }
        for (Filter f : filters) {
            Object v = DocumentSnapshot.lookup(data, f.field);
            if (v == DocumentSnapshot.MISSING) {
                return false;
            }
            if (f.op.equals("==")) {
                if (typeOrder(v) != typeOrder(f.value) || compareValues(v, f.value) != 0) {
                    return false;
                }
            } else {
                // Range filters only match values of the same type as the bound.
                if (typeOrder(v) != typeOrder(f.value) || compareValues(v, f.value) <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Firestore's cross-type order: null, booleans, numbers, timestamps, strings, references, lists, maps. */
    private static int typeOrder(Object v) {
        // Bytes (Blob) and GeoPoint values get no rank of their own here, so they fall into the
        // last group with maps. Firestore ranks bytes between strings and references, and
        // GeoPoints between references and arrays.
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        int ta = typeOrder(a);
        int tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare puts NaN above every other number, including positive infinity,
                // whereas Firestore sorts NaN below all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 6: {
                List la = (List) a;
                List lb = (List) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compareValues(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            default:
                // Maps, and any value with no other rank, are compared by their String.valueOf
                // text, unlike Firestore, which compares maps entry by entry in key order.
                return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
