// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (sign-in service, not served here).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
