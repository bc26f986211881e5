// Stand-in for Firebase Realtime Database's ChildEventListener: per-child added/changed/removed
// events of a location or query (previousChildName is the key of the child before it in order).
// onChildMoved is part of the interface but the stand-in does not raise it.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
