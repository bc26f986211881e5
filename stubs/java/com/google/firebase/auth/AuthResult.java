// Stand-in for Firebase Auth's AuthResult: the (unread) result of a successful sign-in.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
