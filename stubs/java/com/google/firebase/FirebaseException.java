// Stand-in for Firebase's FirebaseException: the base of the Firebase errors the app receives
// (the Auth stand-in's sign-in failures extend it).
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
