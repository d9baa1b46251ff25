/*
 * Stand-in for the Firebase Realtime Database client and its server, which are not served here.
 * The whole database is one in-memory tree for the process; listeners are called on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Children by key, in key order. A value is a String (or another leaf) or such a map. */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Map.Entry<List<String>, ValueEventListener>> listeners = new ArrayList<>();
    private long lastPushKey;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> names = new ArrayList<>(Arrays.asList(path.split("/")));
        names.removeIf(String::isEmpty);
        return names;
    }

    /** Keys made later sort after keys made earlier. */
    String newKey() {
        lastPushKey = Math.max(lastPushKey + 1, System.currentTimeMillis() * 1000);
        return "-" + lastPushKey;
    }

    /** Stores a copy of value at path (below the root), creating the parents; null removes it. */
    @SuppressWarnings("unchecked")
    void set(List<String> path, Object value) {
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        // An empty path, as from the root reference, throws here, but Firebase allows writing the
        // root.
        for (String name : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(name);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(name, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        Object copy = copy(value);
        if (copy == null) {
            node.remove(last);
        } else {
            node.put(last, copy);
        }
        // A node left with no children no longer exists.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
        // Listeners at the path, above it or below it.
        for (Map.Entry<List<String>, ValueEventListener> listener : listeners) {
            List<String> at = listener.getKey();
            int common = Math.min(at.size(), path.size());
            // Fires even when the value at that path is unchanged, but Firebase fires only on a
            // change.
            if (at.subList(0, common).equals(path.subList(0, common))) {
                deliver(at, listener.getValue());
            }
        }
    }

    void listen(List<String> path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(path, listener));
        deliver(path, listener);
    }

    void unlisten(ValueEventListener listener) {
        listeners.removeIf(entry -> entry.getValue() == listener);
    }

    /** Posts the value at path as it is now to the main thread. */
    private void deliver(List<String> path, final ValueEventListener listener) {
        Object now = new DataSnapshot(root).child(String.join("/", path)).getValue(Object.class);
        final DataSnapshot snapshot = new DataSnapshot(copy(now));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A deep copy with maps as sorted maps; empty maps and null entries are dropped. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                copy.put(String.valueOf(entry.getKey()), child);
            }
        }
        return copy.isEmpty() ? null : copy;
    }
}
