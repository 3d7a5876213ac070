// Stand-in for Firebase Realtime Database's DatabaseReference. See FirebaseDatabase.java.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, false);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.append(this.path, path));
    }

    /**
     * Keys come from pushKey as digit strings, not Firebase's 20-character push IDs.
     */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /**
     * Returns void here; Firebase returns a Task.
     */
    public void setValue(Object value) {
        database.set(this, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.set(this, value, listener);
    }

    public void removeValue() {
        database.set(this, null, null);
    }

    public void removeValue(CompletionListener listener) {
        database.set(this, null, listener);
    }
}
