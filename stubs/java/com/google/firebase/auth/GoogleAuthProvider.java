// Stand-in for Firebase Authentication's GoogleAuthProvider (sign-in service, not served here).
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    /** The Google sign-in stand-in's ID token names the account it was issued for. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, GoogleSignInAccount.emailOfIdToken(idToken));
    }
}
