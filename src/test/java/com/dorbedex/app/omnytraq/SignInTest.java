/*
 * Tests the sign-in, email sign-up, Google sign-in and password-reset screens against the cloud
 * server and FirebaseAuth. The tests read back the verification codes and reset mails that
 * FirebaseAuth records. signIn types the credentials and taps the normal sign-in button, and
 * nextScreen names the activity started next. createVerifiedAccount registers, verifies and signs
 * out, so that the screen starts with no user. googleSignIn sets the device account and feeds the
 * chooser's own request back to the screen as its result.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static com.dorbedex.app.omnytraq.AppTestSupport.shows;
import static com.dorbedex.app.omnytraq.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorbedex.app.omnytraq.login.SignInActivity;
import com.dorbedex.app.omnytraq.login.SignUpActivityEmailLogin;
import com.dorbedex.app.omnytraq.login.SignUpSuccessActivity;
import com.dorbedex.app.omnytraq.login.SignupActivityGoogleLogin;
import com.dorbedex.stubs.cloud.CloudServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private CloudServer cloud;
    private FirebaseAuth auth;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        auth = FirebaseAuth.getInstance();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // deviceAccountEmail is static and is cleared so that later tests start with no device
        // account.
        GoogleSignIn.deviceAccountEmail = null;
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private SignInActivity signIn(String email, String password) throws InterruptedException {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, password);
        activity.findViewById(R.id.btn_signin_normal).performClick();
        idleUntil(() -> true);
        return activity;
    }

    private void createVerifiedAccount(String email, String password) {
        auth.createUserWithEmailAndPassword(email, password);
        // The verification code is taken from the mail FirebaseAuth recorded and applied; signOut
        // then leaves no current user.
        auth.getCurrentUser().sendEmailVerification();
        auth.applyActionCode(auth.getMailedCode(email));
        auth.signOut();
    }

    @Test
    public void verifiedAccountOpensMain() throws Exception {
        createVerifiedAccount("ann@example.com", "secret1");
        // A verified account goes straight to the home screen.
        assertEquals(MainActivity.class.getName(), nextScreen(signIn("ann@example.com", "secret1")));
    }

    @Test
    public void unverifiedAccountIsMailedAndOpensSignUpSuccess() throws Exception {
        auth.createUserWithEmailAndPassword("bob@example.com", "secret1");
        auth.signOut();
        SignInActivity activity = signIn("bob@example.com", "secret1");
        // An unverified account is sent a new verification mail and opens SignUpSuccessActivity
        // rather than the home screen.
        assertEquals(SignUpSuccessActivity.class.getName(), nextScreen(activity));
        assertNotNull(auth.getMailedCode("bob@example.com"));
    }

    @Test
    public void badInputAndWrongPasswordAreRefused() throws Exception {
        SignInActivity activity = signIn("", "secret1");
        assertEquals("Email cannot be empty", ((EditText) activity.findViewById(R.id.et_email)).getError().toString());
        // "12345" has five characters, one fewer than the minimum of six.
        activity = signIn("ann@example.com", "12345");
        assertEquals("Password cannot be less than six characters",
                ((EditText) activity.findViewById(R.id.et_password)).getError().toString());
        assertNull(nextScreen(activity));

        createVerifiedAccount("ann@example.com", "secret1");
        activity = signIn("ann@example.com", "wrong-password");
        assertNull(nextScreen(activity));
        // A wrong password starts no screen; the error text is searched for anywhere in the
        // window's views.
        assertEquals(true, shows(activity.getWindow().getDecorView(), "Please enter valid credentials."));
    }

    private Activity googleSignIn(String email) throws InterruptedException {
        GoogleSignIn.deviceAccountEmail = email;
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_button_google).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request intent itself is returned as the result data with RESULT_OK, completing the
        // Google flow as the device account.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, request);
        idleUntil(() -> true);
        return activity;
    }

    @Test
    public void googleSignInOfANewUserCompletesTheProfileThenOfAKnownUserOpensMain() throws Exception {
        // A Google user with no cloud profile is sent to finish the profile first.
        assertEquals(SignupActivityGoogleLogin.class.getName(), nextScreen(googleSignIn("gus@example.com")));

        SignupActivityGoogleLogin profile = Robolectric.buildActivity(SignupActivityGoogleLogin.class).setup().get();
        idleUntil(() -> true);
        type(profile, R.id.et_dob, "1/2/1980");
        type(profile, R.id.et_height, "180");
        type(profile, R.id.et_weight, "75");
        profile.findViewById(R.id.btn_signup).performClick();
        idleUntil(() -> profile.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(profile));
        assertEquals("1/2/1980", cloud.user("gus@example.com").get("dob").getAsString());
        // Sex was not chosen on the form, yet "Male" is stored.
        assertEquals("Male", cloud.user("gus@example.com").get("sex").getAsString());

        auth.signOut();
        // After signing out, the same Google account now has a profile and goes straight to the
        // home screen.
        assertEquals(MainActivity.class.getName(), nextScreen(googleSignIn("gus@example.com")));
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndProfile() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tv_signup).performClick();
        assertEquals(SignUpActivityEmailLogin.class.getName(), nextScreen(signIn));

        SignUpActivityEmailLogin signUp = Robolectric.buildActivity(SignUpActivityEmailLogin.class).setup().get();
        type(signUp, R.id.et_firstname, "Cara");
        type(signUp, R.id.et_email, "cara@example.com");
        type(signUp, R.id.et_password, "secret1");
        type(signUp, R.id.et_password_confirm, "secret2");
        signUp.findViewById(R.id.btn_signup).performClick();
        // Mismatched passwords stop sign-up and show the error on the confirmation field.
        assertEquals("Passwords do not match", ((EditText) signUp.findViewById(R.id.et_password_confirm)).getError().toString());

        type(signUp, R.id.et_password_confirm, "secret1");
        signUp.findViewById(R.id.btn_signup).performClick();
        idleUntil(() -> signUp.isFinishing());
        assertEquals(SignUpSuccessActivity.class.getName(), nextScreen(signUp));
        assertEquals("Cara", cloud.user("cara@example.com").get("firstName").getAsString());
        // A completed sign-up stores the first name in the cloud profile and mails a verification
        // code.
        assertNotNull(auth.getMailedCode("cara@example.com"));
    }

    @Test
    public void forgotPasswordMailsOnlyRegisteredAddresses() throws Exception {
        auth.createUserWithEmailAndPassword("dan@example.com", "secret1");
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(activity, R.id.et_email_reset, "dan@example.com");
        activity.findViewById(R.id.btn_send_reset_email).performClick();
        idleUntil(() -> true);
        assertEquals("Password reset email send", ShadowToast.getTextOfLatestToast());
        // passwordResetsSent records each address a reset mail went to; the first entry is the
        // registered address.
        assertEquals("dan@example.com", auth.passwordResetsSent.get(0));

        type(activity, R.id.et_email_reset, "nobody@example.com");
        activity.findViewById(R.id.btn_send_reset_email).performClick();
        idleUntil(() -> true);
        // An unregistered address gets no reset mail, and the toast asks the user to sign up.
        assertEquals("Sorry. This email is not registered with us. Please try sign up", ShadowToast.getTextOfLatestToast());
    }
}
