// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process tree
// (see FirebaseDatabase). Writes apply at once; their Task (play-services-tasks) and
// CompletionListener complete on the main looper after the listeners' events are posted.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.split(path, pathString));
    }

    /** A child with a new unique key that sorts after the keys pushed before it. Nothing is written. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Replaces the data here (a Map, String, Number, Boolean; null removes it). */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonList(path), Collections.singletonList(value), null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each key of the map (a child path, "/" allowed) below this location, as one update. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return update(update, null);
    }

    // Takes Map<String, ?> where Firebase takes Map<String, Object>: one caller passes a
    // HashMap<String, String>.
    public void updateChildren(Map<String, ?> update, CompletionListener listener) {
        update(update, listener);
    }

    private Task<Void> update(Map<String, ?> update, CompletionListener listener) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, ?> e : update.entrySet()) {
            paths.add(FirebaseDatabase.split(path, e.getKey()));
            values.add(e.getValue());
        }
        return write(paths, values, listener);
    }

    private Task<Void> write(List<List<String>> paths, List<Object> values, final CompletionListener listener) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseDatabase.write(paths, values, () -> {
            if (listener != null) listener.onComplete(null, DatabaseReference.this);
            source.setResult(null);
        });
        return source.getTask();
    }
}
