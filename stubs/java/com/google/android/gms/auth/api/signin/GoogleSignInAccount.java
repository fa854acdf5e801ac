// Stand-in for Google Sign-In's GoogleSignInAccount (sign-in service, not served here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private static final String TOKEN_PREFIX = "google-id-token:";

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, boolean withIdToken) {
        this.email = email;
        this.idToken = withIdToken ? TOKEN_PREFIX + email : null;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    /** The account an ID token of this stand-in was issued for, or null. */
    public static String emailOfIdToken(String idToken) {
        return idToken != null && idToken.startsWith(TOKEN_PREFIX) ? idToken.substring(TOKEN_PREFIX.length()) : null;
    }
}
