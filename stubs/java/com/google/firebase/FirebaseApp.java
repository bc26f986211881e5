// Stand-in for Firebase's FirebaseApp: initializeApp(Context) hands back the one default app; the
// Firebase stand-ins need no configuration.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return DEFAULT;
    }
}
