/*
 * Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth): the local user that the
 * stand-in sign-in screen signs in.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
