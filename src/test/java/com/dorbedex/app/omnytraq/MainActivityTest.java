/*
 * Tests the home screen, MainActivity, under Robolectric against a cloud server that is started
 * before each test and stopped after it. setUp creates an account, so the screen opens with a
 * signed-in user. openMain clicks through the licence dialog and is reused by other test classes.
 * opens reports which activity a menu item launched. The tests cover tiles filled from SQLite or
 * by direct calls, an alert raised by a reading, declining the licence, the menu targets and
 * logout, and CloudPusher uploading stored readings.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static com.dorbedex.app.omnytraq.AppTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.Event;
import com.dorbedex.app.omnytraq.login.SignInActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.app.omnytraq.service.notifications.NotificationsActivity;
import com.dorbedex.stubs.cloud.CloudServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created in setUp and stopped in tearDown, so each test starts with an empty server; tests
     * add users to it and read back the records the app uploaded.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        // Creating the account leaves it as the current user: the logout test later expects
        // getCurrentUser to become null. The cloud profile for this address is added only by the
        // tests that need it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mia@example.com", "secret1");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** MainActivity opened after sign-in, its licence accepted. */
    static MainActivity openMain() throws InterruptedException {
        return openMain(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Takes an already set-up controller so that a caller can keep it, for example to recreate the
     * activity later. The Accept button is clicked only when a fragment tagged "license" exists.
     */
    static MainActivity openMain(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity main = controller.get();
        DialogFragment license = (DialogFragment) main.getFragmentManager().findFragmentByTag("license");
        if (license != null) {
            license.getDialog().findViewById(R.id.btnAccept).performClick();
        }
        idleUntil(() -> true);
        return main;
    }

    /**
     * Returns the class name of the activity the menu item started, or null if it started none.
     * getNextStartedActivity removes the intent it returns, so each call sees only what this item
     * launched.
     */
    private static String opens(MainActivity main, int itemId) {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tilesShowStoredValuesAndOpenTheirCharts() throws Exception {
        // The ring id stored in preferences, R1, matches the ringId of the row inserted below, so
        // the heart-rate tile shows that row's rate as "77 bpm".
        new SessionManager().setPreferences(RuntimeEnvironment.getApplication(), "ringId", "R1");
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("insertTime", System.currentTimeMillis());
        values.put("ringId", "R1");
        values.put("rate", 77);
        db.insert("heartRate", null, values);

        MainActivity main = openMain();
        assertTrue(shows(main.heartRateFragment.getView(), "77 bpm"));
        // No spo2 row is inserted, so that tile shows its placeholder.
        assertTrue(shows(main.spo2Fragment.getView(), "SpO2 --"));
        main.heartRateFragment.getView().findViewById(R.id.clickable_panel).performClick();
        Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartsActivity.class.getName(), chart.getComponent().getClassName());
        // The parentFragment extra tells the chart screen which tile opened it.
        assertEquals("heartRate", chart.getStringExtra("parentFragment"));
    }

    @Test
    public void tileReadingsRaiseTheirAlertsAndARotationStoresNoneAgain() throws Exception {
        // Without a cloud profile for this address, the wait for current_user below would not end.
        cloud.addUser(JsonParser.parseString("{emailId:'mia@example.com'}").getAsJsonObject());
        new SessionManager().setPreferences(RuntimeEnvironment.getApplication(), "ringId", "R1");
        Locale locale = Locale.getDefault();
        // The default locale is switched to German for this test only; finally restores it so
        // later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = openMain(controller);
            // Waits until the home screen has stored the fetched profile before any reading is fed
            // in.
            idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).contains("current_user"));
            // Heart rate, SpO2 and HRV values go straight to the tiles; of these, only one event,
            // named HR surge, is expected in the list that getEvents(true) returns.
            main.heartRateFragment.setValue(null, new int[]{90}, System.currentTimeMillis());
            main.spo2Fragment.setValue(null, 0f, 0, System.currentTimeMillis());
            main.hrvFragment.setText(2, 860.5, 840.25, 820, 61);
            List<Event> events = HealthAlertUtil.getInstance(main).getEvents(true);
            assertEquals(1, events.size());
            assertEquals("HR surge", events.get(0).getEventName());

            // recreate rebuilds the activity as a rotation would. The new instance must write no
            // heartRate, spo2 or pedometer row with insertTime 0, and its HRV tile must show the
            // heart_rate_data text formatted with "2" plus a trailing space.
            controller.recreate();
            assertEquals(0, RingTest.rows("heartRate", "insertTime", "0") + RingTest.rows("spo2", "insertTime", "0")
                    + RingTest.rows("pedometer", "insertTime", "0"));
            assertTrue(shows(controller.get().hrvFragment.getView(), main.getString(R.string.heart_rate_data, "2") + " "));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void licenseMustBeAcceptedFirstAndDecliningCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment license = (DialogFragment) main.getFragmentManager().findFragmentByTag("license");
        assertNotNull(license);
        // Cancelling the licence dialog counts as declining it, and the activity finishes.
        license.onCancel(license.getDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileIsFetchedAndMenuReachesEveryScreenAndLogsOut() throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("emailId", "mia@example.com");
        profile.addProperty("firstName", "Mia");
        cloud.addUser(profile);

        MainActivity main = openMain();
        // The profile counts as fetched once the stored JSON contains the first name the cloud
        // holds.
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "").contains("Mia"));

        assertEquals(UpdateProfileActivity.class.getName(), opens(main, R.id.action_profile));
        assertEquals(HealthAlertsActivity.class.getName(), opens(main, R.id.action_alerts));
        assertEquals(NotificationsActivity.class.getName(), opens(main, R.id.action_notifications));
        // Settings opens as a fragment in the content view rather than as an activity;
        // executePendingTransactions runs the queued transaction so that findFragmentById can see
        // it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        // Remote monitoring shows a dialog fragment tagged "patients".
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remote));
        main.getFragmentManager().executePendingTransactions();
        assertNotNull(main.getFragmentManager().findFragmentByTag("patients"));

        // Logout both opens the sign-in screen and clears the current user.
        assertEquals(SignInActivity.class.getName(), opens(main, R.id.action_logout));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        // another account signs in: home holds its own profile
        JsonObject other = new JsonObject();
        other.addProperty("emailId", "ben@example.com");
        other.addProperty("firstName", "Ben");
        cloud.addUser(other);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ben@example.com", "secret2");
        MainActivity next = openMain();
        // The check passes only after the newly opened home screen has stored Ben's profile in
        // place of Mia's.
        idleUntil(() -> next.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "").contains("Ben"));
    }

    @Test
    public void cloudPusherSyncsTheRingsReadings() throws Exception {
        MainActivity main = openMain();
        main.pedometerFragment.setRingId("R1");
        main.pedometerFragment.setTemperature(25.5f, 36.6f, System.currentTimeMillis() - 1000);
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        // The row is given an insertTime one second in the past, like the temperature above.
        values.put("insertTime", System.currentTimeMillis() - 1000);
        values.put("ringId", "R1");
        values.put("rate", 81);
        values.put("userId", "u1");
        db.insert("heartRate", null, values);

        // CloudPusher is built for ring R1 from the application context and started directly. The
        // wait ends when exactly one heartRate record and one bodyTemp record have reached the
        // server.
        new MainActivity.CloudPusher(RuntimeEnvironment.getApplication(), "R1").start();
        idleUntil(() -> cloud.records("heartRate").size() == 1 && cloud.records("bodyTemp").size() == 1);
        assertEquals(36.6, cloud.records("bodyTemp").get(0).get("temperature").getAsDouble(), 0.01);
    }
}
