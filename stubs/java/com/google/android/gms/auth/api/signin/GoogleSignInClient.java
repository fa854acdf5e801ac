// Stand-in for Google Sign-In's GoogleSignInClient (sign-in service, not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_ID_TOKEN = "idToken";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen's answer: the device's account, and an ID token when one was asked for. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (GoogleSignIn.deviceAccountEmail != null && options.requestEmail) {
            intent.putExtra(EXTRA_EMAIL, GoogleSignIn.deviceAccountEmail);
            intent.putExtra(EXTRA_ID_TOKEN, options.serverClientId != null);
        }
        return intent;
    }
}
