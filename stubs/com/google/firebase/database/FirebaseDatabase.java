// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process, with value
// listeners called back on the main looper as Firebase calls back asynchronously; see README.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Data lives only in this process and nothing persists or syncs; getInstance needs no initialized
 * FirebaseApp, which Firebase requires. Writes accept only null, strings, booleans, whole and
 * floating numbers and maps, throwing DatabaseException for lists and plain objects, which
 * Firebase stores (a list under index keys, an object through its getters or fields). A leaf value
 * written at the root empties the database instead of being stored there. The synchronized tree
 * and listener list, and resetForTests, have no Firebase counterpart.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // Children in Firebase's key order: keys that are 32-bit integers first, by number, then the rest.
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    // The tree. Inner nodes are maps of children (never empty), leaves are Long, Double, String or Boolean.
    private static Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private static final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    /** Empties the tree and drops every listener (for tests). */
    public static synchronized void resetForTests() {
        root = new TreeMap<>(KEY_ORDER);
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> join(List<String> base, String path) {
        List<String> joined = new ArrayList<>(base);
        joined.addAll(split(path));
        return joined;
    }

    /** Applies all writes (path -> value, null removes), then calls back the listeners whose node changed. */
    static synchronized void write(Map<List<String>, Object> writes) {
        Map<Registration, Object> before = new LinkedHashMap<>();
        for (Registration registration : registrations) {
            for (List<String> path : writes.keySet()) {
                if (related(registration.path, path)) {
                    before.put(registration, copy(read(registration.path)));
                    break;
                }
            }
        }
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            put(write.getKey(), normalize(write.getValue()));
        }
        for (Map.Entry<Registration, Object> entry : before.entrySet()) {
            Registration registration = entry.getKey();
            Object after = read(registration.path);
            if (!Objects.equals(entry.getValue(), after)) {
                deliver(registration, registration.listener, copy(after));
            }
        }
    }

    static synchronized void addListener(List<String> path, ValueEventListener listener, boolean keep) {
        Registration registration = null;
        if (keep) {
            registration = new Registration(path, listener);
            registrations.add(registration);
        }
        deliver(registration, listener, copy(read(path)));
    }

    static synchronized void removeListener(List<String> path, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    private static void deliver(Registration registration, ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration == null || registration.active) {
                listener.onDataChange(snapshot);
            }
        });
    }

    // One path is at, above or under the other.
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        // Only the root can be an empty map: an empty database has no value.
        return (node instanceof Map && ((Map<?, ?>) node).isEmpty()) ? null : node;
    }

    @SuppressWarnings("unchecked")
    private static void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = (value instanceof Map) ? (Map<String, Object>) value : new TreeMap<>(KEY_ORDER);
            return;
        }
        // Walk down, making inner nodes where needed (a leaf on the way is replaced by a node).
        List<Map<String, Object>> nodes = new ArrayList<>();
        Map<String, Object> node = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            nodes.add(node);
            Object next = node.get(segment);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>(KEY_ORDER);
                node.put(segment, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        // A node left without children no longer exists.
        for (int i = nodes.size() - 1; i >= 0 && node.isEmpty(); i--) {
            nodes.get(i).remove(path.get(i));
            node = nodes.get(i);
        }
    }

    // Numbers become Long (whole types) or Double, maps become nodes; empty maps are null, as in Firebase.
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Failed to write a value of type " + value.getClass().getName());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long number = Long.parseLong(key);
        return (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) ? (int) number : null;
    }
}
