// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference: a path in the
// in-memory tree of its FirebaseDatabase. Writes complete their Task at once; value listeners get the
// current value when added and again after every write that touches their path (on the main thread).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        // Each entry is a separate write in this stub, so a listener may be called once per entry
        // and see in-between states; Firebase applies the whole update atomically, with one event.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            db.write(FirebaseDatabase.normalize(path + "/" + entry.getKey()), entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).db == db
                && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return db.getUrl() + path;
    }
}
