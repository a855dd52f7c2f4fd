// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of one node of the
// in-memory database tree (see FirebaseDatabase and README).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getValue never gives a List, whereas Firebase turns children with mostly sequential integer keys
 * into one; there is no getKey, and child paths are not checked for the characters Firebase
 * forbids.
 */
public class DataSnapshot {

    // A private copy: a Long, Double, String or Boolean leaf, a map of children, or null if absent.
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The node's value: Long, Double, String, Boolean, a Map of the children, or null if absent. */
    public Object getValue() {
        return plainCopy(value);
    }

    /** The snapshot of the node at the relative path (segments split by '/'). */
    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        Object node = value;
        for (String segment : segments) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return value != null;
    }

    /** The direct children, in the database's key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }

    private static Object plainCopy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), plainCopy(entry.getValue()));
        }
        return copy;
    }
}
