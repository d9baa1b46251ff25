/*
 * Stand-in for the Firebase Realtime Database client and its server, which are not served here.
 * A reference is a path in the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key. */
    public DatabaseReference push() {
        return child(database.newKey());
    }

    public void setValue(Object value) {
        database.set(path, value);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
    }

    /**
     * Removes it from every path, but Firebase removes it only here.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }
}
