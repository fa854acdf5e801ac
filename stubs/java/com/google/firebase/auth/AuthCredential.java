// Stand-in for Firebase Authentication's AuthCredential (sign-in service, not served here).
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String email;

    AuthCredential(String provider, String email) {
        this.provider = provider;
        this.email = email;
    }
}
