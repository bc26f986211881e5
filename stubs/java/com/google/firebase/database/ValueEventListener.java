// Stand-in for Firebase Realtime Database's ValueEventListener: receives the whole data at a
// location (or a query's result) once on registration and after every change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
