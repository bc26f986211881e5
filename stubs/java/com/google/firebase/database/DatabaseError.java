// Stand-in for Firebase Realtime Database's DatabaseError: the error handed to onCancelled and to
// CompletionListener (the in-process database never denies a read or write, so it is never sent).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
