// Stand-in for Firebase Storage's FirebaseStorage: hands out the root StorageReference. Objects
// live on the stub server at https://firebasestorage.googleapis.com/<path>.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
