/*
 * Checks where SplashScreenActivity sends the user: to SignInActivity when there is no Firebase
 * user, and to MainActivity once one has been created. resetSingletons clears the FirebaseAuth
 * instance, so each test starts signed out. launch polls for up to five seconds for the splash to
 * finish, then returns the intent it started.
 */
package com.dorbedex.app.omnytraq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbedex.app.omnytraq.login.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void newProcess() throws Exception {
        AppTestSupport.resetSingletons();
    }

    static Intent launch() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void signedOutLaunchOpensSignIn() throws Exception {
        assertEquals(SignInActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInLaunchOpensMain() throws Exception {
        // Creating the Firebase user signs it in before the splash is built.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("launch@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
