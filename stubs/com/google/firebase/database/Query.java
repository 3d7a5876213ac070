// Stand-in for Firebase Realtime Database's Query: a path, optionally filtered to the children
// whose given child equals a value. See FirebaseDatabase.java.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final Object equalTo;
    final boolean filtered;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equalTo, boolean filtered) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.filtered = filtered;
    }

    /**
     * Without equalTo the result stays in key order; Firebase would order children by this child's
     * value.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, null, false);
    }

    /**
     * Only a String overload here; Firebase also takes double and boolean values.
     */
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, true);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    DataSnapshot snapshot() {
        DatabaseReference ref = new DatabaseReference(database, path);
        Object value = database.get(path);
        if (filtered && value instanceof Map) {
            TreeMap<String, Object> matching = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(orderBy) : null;
                if (Objects.equals(child, equalTo)) matching.put((String) entry.getKey(), entry.getValue());
            }
            value = matching.isEmpty() ? null : Collections.unmodifiableMap(matching);
        }
        return new DataSnapshot(ref, value);
    }
}
