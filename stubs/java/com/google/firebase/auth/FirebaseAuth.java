// Stand-in for Firebase Authentication (sign-in service, not served here): accounts kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts in memory and completes every task at once; the library signs in against a remote
 * service and reports later through listeners.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    /** Action codes mailed out (email verification), as the mail's link would carry them: code -> email. */
    private final Map<String, String> mailedCodes = new HashMap<>();
    /** Emails that were sent a password reset link. */
    public final List<String> passwordResetsSent = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Accepts any email and password, where the library rejects malformed emails and passwords
     * under six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use"));
        }
        FirebaseUser user = new FirebaseUser(this, email, password, "password");
        accounts.put(email, user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            // A plain Exception, where the library fails with FirebaseAuthInvalidUserException or
            // FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new Exception("The password is invalid or the user does not exist"));
        }
        return signedIn(user);
    }

    /** A Google credential signs its account in, creating the account on first use. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.email;
        if (email == null) {
            return Tasks.forException(new Exception("The credential is malformed"));
        }
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            user = new FirebaseUser(this, email, null, credential.provider);
            user.emailVerified = true;
            accounts.put(email, user);
        }
        return signedIn(user);
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        FirebaseUser user = accounts.get(email);
        List<String> providers = user == null ? Collections.<String>emptyList() : Collections.singletonList(user.provider);
        return Tasks.forResult(new ProviderQueryResult(providers));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier"));
        }
        // Records the address instead of sending any mail.
        passwordResetsSent.add(email);
        return Tasks.forResult(null);
    }

    /** Applies the code of a mailed verification link, as following the link does. */
    public Task<Void> applyActionCode(String code) {
        String email = mailedCodes.remove(code);
        if (email == null) {
            return Tasks.forException(new Exception("The action code is invalid"));
        }
        accounts.get(email).emailVerified = true;
        return Tasks.forResult(null);
    }

    /** The code of the newest verification mail sent to this email, or null. */
    public String getMailedCode(String email) {
        String found = null;
        for (Map.Entry<String, String> entry : mailedCodes.entrySet()) {
            if (entry.getValue().equals(email)) {
                found = entry.getKey();
            }
        }
        return found;
    }

    String mailVerification(String email) {
        String code = UUID.randomUUID().toString();
        mailedCodes.put(code, email);
        return code;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
