/*
 * Robolectric tests of the alert and settings flows against a stub cloud server. Each test starts
 * the cloud, creates a Firebase account and a matching cloud profile for the same address, and
 * stops the cloud afterwards. The first two tests drive repeated heart-rate readings into
 * MainActivity and check how alerts fold, escalate and mail. The third walks through the settings
 * screen's validation, its push to the cloud on pause, and the display switches' effect on the
 * tiles.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.dorbedex.app.omnytraq.msg.entities.Event;
import com.dorbedex.stubs.cloud.CloudServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsAndSettingsTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        // The cloud profile uses the same address as the Firebase account, which is how cloud.user
        // finds it in the settings test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ivy@example.com", "secret1");
        JsonObject profile = new JsonObject();
        profile.addProperty("id", UUID.randomUUID().toString());
        profile.addProperty("emailId", "ivy@example.com");
        cloud.addUser(profile);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static void setEmergencyEmail(String email) {
        // commit writes synchronously, so the value is stored before MainActivity opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Settings.KEY_EMAIL, email).commit();
    }

    private static MainActivity mainWithProfile() throws InterruptedException {
        MainActivity main = MainActivityTest.openMain();
        // Waits for the activity to store the user under USER_DETAILS, so tests start only once
        // the profile is in place.
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).contains("current_user"));
        return main;
    }

    @Test
    public void highHeartRateIsFoldedEscalatedAndMailedAtTheFifthRepeat() throws Exception {
        setEmergencyEmail("care@example.com");
        MainActivity main = mainWithProfile();
        // Four readings of 130 fold into a single MAJOR event with count 4, and no mail is sent
        // yet.
        for (int i = 0; i < 4; i++) {
            main.heartRateFragment.setValue(null, 130, System.currentTimeMillis());
        }
        List<Event> events = HealthAlertUtil.getInstance(main).getEvents(true);
        assertEquals(1, events.size());
        assertEquals(4, events.get(0).getCount());
        assertEquals(Severity.MAJOR, events.get(0).getSeverity());
        assertTrue(cloud.messages("email").isEmpty());

        // The fifth repeat raises the event to CRITICAL and sends one mail; the wait is needed
        // because the mail reaches the cloud asynchronously.
        main.heartRateFragment.setValue(null, 130, System.currentTimeMillis());
        idleUntil(() -> cloud.messages("email").size() == 1);
        assertEquals("care@example.com", cloud.messages("email").get(0).get("to").getAsString());
        assertTrue(cloud.messages("email").get(0).get("body").getAsString().startsWith("OMNYTRAQ ALERT - CRITICAL"));
        assertEquals(Severity.CRITICAL, HealthAlertUtil.getInstance(main).getEvents(true).get(0).getSeverity());

        HealthAlertsActivity alerts = Robolectric.buildActivity(HealthAlertsActivity.class,
                new Intent().putExtra("parentFragment", "main")).setup().get();
        ListView list = alerts.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only row toasts the description held by the event fetched earlier.
        list.performItemClick(null, 0, 0);
        assertEquals(events.get(0).getDescription(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnEmergencyEmailTheAlertAsksForOne() throws Exception {
        setEmergencyEmail("");
        MainActivity main = mainWithProfile();
        // Five readings of 40, with the address empty, end in a toast asking for one and no mail.
        for (int i = 0; i < 5; i++) {
            main.heartRateFragment.setValue(null, 40, System.currentTimeMillis());
        }
        assertEquals("Enter emailId in Settings", ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.messages("email").isEmpty());
    }

    @Test
    public void settingsRejectInvalidInputAndPutValidInputToTheCloud() throws Exception {
        MainActivity main = mainWithProfile();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Runs the pending fragment transaction now, so the settings fragment can be found in
        // android.R.id.content.
        main.getFragmentManager().executePendingTransactions();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(android.R.id.content);

        EditTextPreference phone = (EditTextPreference) settings.findPreference(Settings.KEY_PHONE);
        // Calling the listener only validates; it returns false for bad input and shows a toast.
        assertFalse(phone.getOnPreferenceChangeListener().onPreferenceChange(phone, "not a phone!"));
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        EditTextPreference email = (EditTextPreference) settings.findPreference(Settings.KEY_EMAIL);
        assertFalse(email.getOnPreferenceChangeListener().onPreferenceChange(email, "nobody@"));
        assertEquals("Enter a valid email id", ShadowToast.getTextOfLatestToast());

        assertTrue(phone.getOnPreferenceChangeListener().onPreferenceChange(phone, "5550100"));
        // setText stores the value, as the preference would after the listener returned true.
        phone.setText("5550100");
        assertTrue(email.getOnPreferenceChangeListener().onPreferenceChange(email, "care@example.com"));
        email.setText("care@example.com");
        assertEquals("care@example.com", Settings.getEmailId());

        // Leaving the settings screen pushes the phone and address to the cloud profile and
        // updates the cached current_user; the wait covers the asynchronous request.
        settings.onPause();
        idleUntil(() -> cloud.user("ivy@example.com").get("emergencyEmail").getAsString().equals("care@example.com"));
        assertEquals("5550100", cloud.user("ivy@example.com").get("emergencyContact").getAsString());
        assertTrue(main.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "").contains("care@example.com"));

        // unticked display settings apply to the tiles on the way back
        ((CheckBoxPreference) settings.findPreference(Settings.KEY_TEMPERATURE)).setChecked(false);
        ((CheckBoxPreference) settings.findPreference(Settings.KEY_NUM_BEATS)).setChecked(false);
        // Going back to the tiles applies the unticked switches, so the temperature and beat-count
        // views become INVISIBLE.
        main.getFragmentManager().popBackStackImmediate();
        assertEquals(View.INVISIBLE, main.pedometerFragment.getView().findViewById(R.id.body_temp).getVisibility());
        assertEquals(View.INVISIBLE, main.hrvFragment.getView().findViewById(R.id.deltaTLength).getVisibility());
    }
}
