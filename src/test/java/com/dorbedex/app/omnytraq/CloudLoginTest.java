/*
 * Robolectric tests of the sign-up and login flow against a fresh local CloudServer. Splash sends
 * the user to Login or MainActivity depending on whether a session is saved. Sign-up posts a user
 * to the server. Login rejects a wrong password, then saves session preferences, and logout clears
 * them. The other tests cover the links between Login, Signup and HospitalAgentSignup, and the
 * validation of the hospital agent form. Responses arrive over Volley on the main looper, so the
 * steps that wait for the server use idleUntil.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static com.dorbedex.app.omnytraq.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dorbedex.app.omnytraq.login.HospitalAgentSignup;
import com.dorbedex.app.omnytraq.login.Login;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.login.Signup;
import com.dorbedex.app.omnytraq.login.Splash;
import com.dorbedex.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String nextScreen(Activity activity) {
        // The shadow queue drops each intent it returns, so a second call gives the next started
        // screen, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String splashOpens() throws InterruptedException {
        // Polls for up to 50 × 100 ms for the splash to finish, then returns the class of the
        // screen it started, or null if it started none.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
        }
        return nextScreen(splash);
    }

    @Test
    public void splashOpensLoginThenMainOnceTheSessionIsSaved() throws Exception {
        // A fresh process has no saved session, so the splash sends the user to Login.
        assertEquals(Login.class.getName(), splashOpens());

        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        type(signup, R.id.et_email, "eve@example.com");
        type(signup, R.id.et_pass, "pw1");
        type(signup, R.id.firstName, "Eve");
        signup.findViewById(R.id.btn_signup).performClick();
        // Sign-up is asynchronous; the user only exists on the server once the response has been
        // handled.
        idleUntil(() -> cloud.user("eve@example.com") != null);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_email, "eve@example.com");
        type(login, R.id.et_pass, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> "Invalid username and/or password".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.et_pass, "pw1");
        login.findViewById(R.id.btn_login).performClick();
        // A status of 1 in the session preferences marks a completed login.
        idleUntil(() -> "1".equals(new SessionManager().getPreferences(login, "status")));
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        // The first name given at sign-up comes back from the server into the session.
        assertEquals("Eve", new SessionManager().getPreferences(login, "firstName"));
        assertEquals(MainActivity.class.getName(), splashOpens());

        // home without a Firebase user: Eve's own profile, so her tiles store her readings
        MainActivity main = MainActivityTest.openMain();
        // Waits until the profile stored as current_user in USER_DETAILS names the signed-up
        // account.
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "").contains("eve@example.com"));
        main.heartRateFragment.setValue(null, 72, System.currentTimeMillis());
        // The stored reading must carry the server-side id of that user.
        assertEquals(1, RingTest.rows("heartRate", "userId", cloud.user("eve@example.com").get("id").getAsString()));

        // logging out ends the Login session too: the next start asks for a sign-in
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals(Login.class.getName(), splashOpens());
    }

    @Test
    public void newUserLinkAndAgentCheckBoxLeadBetweenTheSignUps() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a raw down and up touch pair, and the following null check shows that the pair
            // opens Signup only once.
            login.findViewById(R.id.newUser).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), action, 0, 0, 0));
        }
        assertEquals(Signup.class.getName(), nextScreen(login));
        assertNull(nextScreen(login));

        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        // The same checkbox id switches between the two sign-up forms in both directions.
        signup.findViewById(R.id.hospitalAgent).performClick();
        assertEquals(HospitalAgentSignup.class.getName(), nextScreen(signup));

        HospitalAgentSignup agent = Robolectric.buildActivity(HospitalAgentSignup.class).setup().get();
        agent.findViewById(R.id.hospitalAgent).performClick();
        assertEquals(Signup.class.getName(), nextScreen(agent));
    }

    @Test
    public void hospitalAgentNeedsATenantAndIsPosted() throws Exception {
        HospitalAgentSignup agent = Robolectric.buildActivity(HospitalAgentSignup.class).setup().get();
        type(agent, R.id.et_email, "agent@clinic.de");
        type(agent, R.id.et_pass, "pw2");
        agent.findViewById(R.id.btn_signup).performClick();
        // Validation fails before any request is made, so the server has no user, and the test
        // checks this without idling.
        assertEquals("Tenant ID is mandatory", ((EditText) agent.findViewById(R.id.tenantId)).getError().toString());
        assertNull(cloud.user("agent@clinic.de"));

        // a missing password stops the post too, so the account isn't made without one
        type(agent, R.id.et_pass, "");
        type(agent, R.id.tenantId, "clinic-7");
        agent.findViewById(R.id.btn_signup).performClick();
        assertEquals("Password is mandatory", ((EditText) agent.findViewById(R.id.et_pass)).getError().toString());

        type(agent, R.id.et_pass, "pw2");
        agent.findViewById(R.id.btn_signup).performClick();
        // Only a complete form is posted; the toast confirms the creation, and the server keeps
        // the tenant id that was given.
        idleUntil(() -> "User agent@clinic.de created".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("clinic-7", cloud.user("agent@clinic.de").get("tenantId").getAsString());
        assertEquals(Login.class.getName(), nextScreen(agent));
    }
}
