// Stand-in for Firebase InstanceId: the push token of this app instance, made at random once per
// process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return currentToken();
    }

    public static synchronized String currentToken() {
        // A fresh token is made in each process, whereas Firebase keeps an instance's token across
        // app restarts.
        if (token == null) {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            SecureRandom random = new SecureRandom();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 152; i++) {
                b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            token = b.toString();
        }
        return token;
    }
}
