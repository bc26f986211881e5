// Stand-in for Firebase Auth's FirebaseAuth: phone sign-in only. A credential signs in when its
// code is the one "sent by SMS" (see PhoneAuthProvider.outbox) for its verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
        currentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Listeners of the returned task run on the main looper (the Tasks library's default executor).
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // The task is already complete when returned; Firebase completes it later, after a server
        // round trip.
        String phoneNumber = PhoneAuthProvider.checkCode(credential.verificationId, credential.smsCode);
        if (phoneNumber == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        } else {
            currentUser = new FirebaseUser(PhoneAuthProvider.uidFor(phoneNumber));
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }
}
