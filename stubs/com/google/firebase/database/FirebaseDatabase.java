// Stand-in for Firebase Realtime Database (a server that can't be had here): a small in-memory
// tree that keeps the data of this process. Writes replace the touched branch with new maps, so a
// snapshot already handed out never changes; listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushTime;
    private int pushCounter;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        // No check on path characters here; Firebase throws a DatabaseException for '.', '#', '$',
        // '[' or ']'.
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    void set(DatabaseReference ref, Object value, DatabaseReference.CompletionListener listener) {
        root = setIn(root, ref.path, 0, Values.toTree(value));
        for (Registration registration : new ArrayList<>(registrations)) {
            deliverIfChanged(registration);
        }
        if (listener != null) main.post(() -> listener.onComplete(null, ref));
    }

    private static Object setIn(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) copy.put((String) entry.getKey(), entry.getValue());
        }
        Object child = setIn(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index)); else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /** A key that sorts after every key pushed before it. */
    String pushKey() {
        long now = System.currentTimeMillis();
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%06d", now, pushCounter);
    }

    void addListener(Query query, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(query, listener, single);
        registrations.add(registration);
        deliverIfChanged(registration);
    }

    void removeListener(ValueEventListener listener) {
        // Drops this listener from every query, whichever query was asked; Firebase removes it
        // only from the query it is called on.
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private void deliverIfChanged(Registration registration) {
        DataSnapshot snapshot = registration.query.snapshot();
        if (registration.delivered && Objects.equals(registration.last, snapshot.value)) return;
        registration.delivered = true;
        registration.last = snapshot.value;
        if (registration.single) registrations.remove(registration);
        main.post(() -> {
            if (registration.single || registrations.contains(registration)) {
                // onCancelled is never called here; Firebase calls it when a read is denied.
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    static List<String> append(List<String> path, String... keys) {
        List<String> result = new ArrayList<>(path);
        for (String key : keys) result.addAll(split(key));
        return result;
    }
}
