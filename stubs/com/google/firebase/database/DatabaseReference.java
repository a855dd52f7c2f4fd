// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the one in-memory database
// tree of the process (see FirebaseDatabase and README).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes apply at once and return an already finished task, where Firebase completes it later;
 * keys are not checked for forbidden characters, updateChildren accepts overlapping paths that
 * Firebase rejects, and there is no push or getKey.
 */
public class DatabaseReference {

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = Collections.unmodifiableList(path);
    }

    /** The reference at the relative path (segments split by '/'). */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    /** Replaces the node with the value; null removes it. */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, value);
        FirebaseDatabase.write(writes);
        return Tasks.forResult(null);
    }

    /** Sets each child path of the map (a key may hold '/') to its value; null removes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(FirebaseDatabase.join(path, entry.getKey()), entry.getValue());
        }
        FirebaseDatabase.write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Delivers the node now and after every change at, above or under it, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(new ArrayList<>(path), listener, true);
        return listener;
    }

    /** Delivers the node once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(new ArrayList<>(path), listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(path, listener);
    }
}
