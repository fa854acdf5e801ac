// Stand-in for Firebase Authentication's FirebaseUser (sign-in service, not served here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String email;
    private final String uid = UUID.randomUUID().toString();
    final String password;
    final String provider;
    boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String email, String password, String provider) {
        this.auth = auth;
        this.email = email;
        this.password = password;
        this.provider = provider;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        auth.mailVerification(email);
        return Tasks.forResult(null);
    }

    /** A fresh ID token for this account: its uid and the time of issue. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid + "." + System.currentTimeMillis()));
    }
}
