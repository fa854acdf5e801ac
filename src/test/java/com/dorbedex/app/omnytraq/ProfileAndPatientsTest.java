/*
 * Tests the profile screen, the remote-monitoring patient dialog, the charts shown while
 * monitoring a patient, and the notification screens. setUp signs in Pat, whose cloud profile has
 * ring R7, family ring R8 and one authorized remote user, and also adds that remote user's own
 * profile with ring K1. mainWithProfile opens the home screen and waits until the fetched profile
 * is stored under current_user in USER_DETAILS, which the profile and patient screens then read.
 * addReading puts a patient's readings in the cloud only, so the charts can show them only by
 * fetching them from there.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static com.dorbedex.app.omnytraq.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.app.omnytraq.service.notifications.NotificationsActivity;
import com.dorbedex.app.omnytraq.service.notifications.NotificationsDetailActivity;
import com.dorbedex.stubs.cloud.CloudServer;
import com.github.mikephil.charting.charts.BarChart;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class ProfileAndPatientsTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("pat@example.com", "secret1");
        JsonObject patient = new JsonObject();
        patient.addProperty("emailId", "kin@example.com");
        patient.addProperty("phoneNum", "");
        // AUTHORIZED is what makes the row green and lets a click start monitoring this patient.
        patient.addProperty("status", "AUTHORIZED");
        JsonArray remoteUsers = new JsonArray();
        remoteUsers.add(patient);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", UUID.randomUUID().toString());
        profile.addProperty("emailId", "pat@example.com");
        profile.addProperty("firstName", "Pat");
        profile.addProperty("sex", "Female");
        // The own ring R7 and the family ring R8 become the two groups of the profile screen's
        // ring list.
        profile.addProperty("ringId", "R7");
        profile.addProperty("familyRings", "R8");
        profile.add("remoteUsers", remoteUsers);
        cloud.addUser(profile);
        JsonObject kin = new JsonObject();
        kin.addProperty("emailId", "kin@example.com");
        // K1 becomes the local ringId once monitoring of this patient starts.
        kin.addProperty("ringId", "K1");
        cloud.addUser(kin);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static MainActivity mainWithProfile() throws InterruptedException {
        MainActivity main = MainActivityTest.openMain();
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).contains("current_user"));
        return main;
    }

    /**
     * Collects every child of one group. Each child is cast to String, so the adapter must hold
     * strings.
     */
    private static List<String> children(ExpandableListAdapter adapter, int group) {
        List<String> children = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            children.add((String) adapter.getChild(group, i));
        }
        return children;
    }

    @Test
    public void profileShowsTheRingsAndSavesEditsToTheCloud() throws Exception {
        // before the home screen has stored the profile there is nothing to show
        assertTrue(Robolectric.buildActivity(UpdateProfileActivity.class).setup().get().isFinishing());

        // Opening the home screen stores the profile, which the profile screen needs before it
        // will stay open.
        mainWithProfile();
        ContentValues reading = new ContentValues();
        reading.put("insertTime", System.currentTimeMillis());
        // R9 is a ring seen locally but missing from the profile. The profile screen lists it
        // after R7 and writes the joined value "R7,R9" back to the cloud.
        reading.put("ringId", "R9");
        reading.put("rate", 70);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("heartRate", null, reading);

        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        assertEquals("Pat", profile.et_firstname.getText().toString());
        assertTrue(profile.rb_female.isChecked());
        ExpandableListAdapter rings = ((ExpandableListView) profile.findViewById(R.id.lvExp)).getExpandableListAdapter();
        // Group 0 holds the user's own rings and group 1 the family rings.
        assertEquals(List.of("R7", "R9"), children(rings, 0));
        assertEquals(List.of("R8"), children(rings, 1));
        idleUntil(() -> cloud.user("pat@example.com").get("ringId").getAsString().equals("R7,R9"));

        // The fields stay disabled until the edit action from the toolbar menu is run.
        assertFalse(profile.et_firstname.isEnabled());
        ((Toolbar) profile.findViewById(R.id.toolbar_update)).getMenu().performIdentifierAction(R.id.action_editentry, 0);
        assertTrue(profile.et_firstname.isEnabled());
        type(profile, R.id.et_firstname, "Patty");
        type(profile, R.id.et_dob, "3/4/1975");
        // Saving goes through the contextual action-mode callback, using the actionMode that the
        // edit action started.
        profile.new ContextualCallback().onActionItemClicked(profile.actionMode, new RoboMenuItem(R.id.action_saveentry));
        idleUntil(() -> cloud.user("pat@example.com").get("firstName").getAsString().equals("Patty"));
        assertEquals("3/4/1975", cloud.user("pat@example.com").get("dob").getAsString());
        // Family rings were not edited and keep R8. The locally stored profile keeps the new name,
        // the family rings and the remote user.
        assertEquals("R8", cloud.user("pat@example.com").get("familyRings").getAsString());
        String stored = profile.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "");
        assertTrue(stored.contains("Patty") && stored.contains("\"familyRings\":\"R8\"") && stored.contains("kin@example.com"));
    }

    @Test
    public void remoteMonitoringListsAddsAndMonitorsPatients() throws Exception {
        MainActivity main = mainWithProfile();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remote));
        main.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("patients");
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.rv_patients);
        // A detached RecyclerView creates no child views until it is measured and laid out;
        // without this, getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        // An authorized patient's status is shown in green, #2E7D32.
        assertEquals(Color.parseColor("#2E7D32"), ((TextView) row.findViewById(R.id.tv_status_patient)).getCurrentTextColor());
        // Clicking an authorized patient switches to monitoring: remoteRingMonitoring becomes
        // "true" and the patient's ring K1 replaces the local ringId.
        row.performClick();
        idleUntil(() -> "true".equals(new SessionManager().getPreferences(main, "remoteRingMonitoring")));
        assertEquals("K1", new SessionManager().getPreferences(main, "ringId"));

        // the patient's readings are in the cloud only: the week and month charts show them
        long now = System.currentTimeMillis();
        // Readings one day back sit 10 ms apart, so each pair falls into the same bar. The 88 is
        // ten days back, outside the week but inside the month.
        addReading("heartRate", "heartRate", 70, now - DateUtils.DAY_IN_MILLIS);
        addReading("heartRate", "heartRate", 75, now - DateUtils.DAY_IN_MILLIS + 10);
        addReading("heartRate", "heartRate", 88, now - 10 * DateUtils.DAY_IN_MILLIS);
        addReading("spo2", "value", 94, now - 3 * DateUtils.DAY_IN_MILLIS);
        addReading("pedometer", "steps", 300, now - DateUtils.DAY_IN_MILLIS);
        addReading("pedometer", "steps", 200, now - DateUtils.DAY_IN_MILLIS + 10);
        ChartsActivity heartRate = ChartsTest.charts("heartRate");
        BarChart week = ChartsTest.view(ChartsTest.page(heartRate, 1), R.id.barChart);
        idleUntil(() -> ChartsTest.values(week).size() == 7);
        // Bar 6 of the week holds the readings from one day back: 70 and 75 give 72, which equals
        // (70 + 75) / 2 = 145 / 2 in whole numbers.
        assertEquals(72f, ChartsTest.values(week).get(6), 0f);
        ((ViewPager) heartRate.findViewById(R.id.viewpager)).setCurrentItem(2);
        idleUntil(() -> ChartsTest.page(heartRate, 2) != null && ChartsTest.values(
                (BarChart) ChartsTest.view(ChartsTest.page(heartRate, 2), R.id.barChart)).contains(88f));
        BarChart spo2Week = ChartsTest.view(ChartsTest.page(ChartsTest.charts("spo2"), 1), R.id.barChart);
        idleUntil(() -> ChartsTest.values(spo2Week).size() == 7);
        // The SpO2 reading from three days back lands in bar 4, two bars before the one-day-back
        // bar 6.
        assertEquals(94f, ChartsTest.values(spo2Week).get(4), 0f);
        BarChart stepsWeek = ChartsTest.view(ChartsTest.page(ChartsTest.charts("accelerometer"), 1), R.id.barChart);
        idleUntil(() -> ChartsTest.values(stepsWeek).size() == 7);
        // Steps from the same day are added rather than averaged: 300 + 200 = 500.
        assertEquals(500f, ChartsTest.values(stepsWeek).get(6), 0f);
    }

    /**
     * Stores one reading in the cloud for ring K1 and user kin. The name of the value field
     * depends on the type, for example rate is "heartRate" in heartRate records and "steps" in
     * pedometer records.
     */
    private void addReading(String type, String field, int value, long time) {
        JsonObject record = new JsonObject();
        record.addProperty("id", UUID.randomUUID().toString());
        record.addProperty(field, value);
        record.addProperty("ringId", "K1");
        record.addProperty("time", time);
        record.addProperty("userId", "kin");
        cloud.addRecord(type, record);
    }

    @Test
    public void addingAPatientPutsItPendingAndRefreshesTheProfile() throws Exception {
        MainActivity main = mainWithProfile();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remote));
        main.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("patients");
        ((android.widget.EditText) dialog.getView().findViewById(R.id.et_patient_email)).setText("new@example.com");
        dialog.getView().findViewById(R.id.btn_patient_confirm).performClick();
        String stored = main.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "");
        // The new patient is written to the stored profile at once, next to the existing one,
        // before the cloud has answered.
        assertTrue(stored.contains("new@example.com") && stored.contains("kin@example.com"));
        // The cloud appends the new patient after the existing one, with status PENDING; the final
        // wait checks that the profile is then fetched again with the new address.
        idleUntil(() -> cloud.user("pat@example.com").getAsJsonArray("remoteUsers").size() == 2);
        JsonObject added = cloud.user("pat@example.com").getAsJsonArray("remoteUsers").get(1).getAsJsonObject();
        assertEquals("new@example.com", added.get("emailId").getAsString());
        assertEquals("PENDING", added.get("status").getAsString());
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).getString("current_user", "").contains("new@example.com"));
    }

    @Test
    public void notificationTabsAndContactFields() {
        NotificationsActivity tabs = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TabHost host = tabs.getTabHost();
        // The Notifications tab opens first, and Thresholds is the tab at index 1.
        assertEquals("Notifications", host.getCurrentTabTag());
        host.setCurrentTabByTag("Thresholds");
        assertEquals(1, host.getCurrentTab());

        NotificationsDetailActivity detail = Robolectric.buildActivity(NotificationsDetailActivity.class).setup().get();
        // The second email field and the SMS field stay hidden until their notify toggles are
        // clicked.
        assertEquals(View.GONE, detail.findViewById(R.id.email_2).getVisibility());
        detail.findViewById(R.id.email_notify).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.email_2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.sms_1).getVisibility());
        detail.findViewById(R.id.sms_notify).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sms_1).getVisibility());
    }
}
