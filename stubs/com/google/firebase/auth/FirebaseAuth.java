/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here, and
 * sign-in is a service that is not rebuilt): no user until the stand-in sign-in screen of
 * com.firebase.ui.auth signs a local one in, for the life of this process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance = null;

    private FirebaseUser mCurrentUser = null;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Called by the stand-in sign-in screen alone. */
    public void signInLocalUser() {
        mCurrentUser = new FirebaseUser();
    }
}
