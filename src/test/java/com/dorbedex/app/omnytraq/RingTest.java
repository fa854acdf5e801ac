/*
 * Tests pairing with a Bluetooth ring through the device picker, from both the home screen and the
 * camp measurement screen. A Ring object advertises, accepts connections and sends readings
 * whenever a test tells it to. setUp grants the scan and connect permissions, turns the adapter
 * on, and signs in a user with a cloud profile. pick asserts on the picker list and taps the
 * device; rows counts SQLite rows matching a value and is also used by MainActivityTest. Readings
 * a ring sends are checked both on the home tiles and in the database tables.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static com.dorbedex.app.omnytraq.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbedex.app.ledevicepicker.DevicePickerActivity;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.stubs.cloud.CloudServer;
import com.dorbedex.stubs.ring.Ring;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

    private CloudServer cloud;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        app = RuntimeEnvironment.getApplication();
        // With the permissions granted and the adapter on, the connect action goes straight to the
        // device picker.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rin@example.com", "secret1");
        JsonObject profile = new JsonObject();
        profile.addProperty("id", UUID.randomUUID().toString());
        profile.addProperty("emailId", "rin@example.com");
        cloud.addUser(profile);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Opens the picker the app asked for, lets the ring show up in it and taps the ring. */
    private DevicePickerActivity pick(Ring ring) throws InterruptedException {
        // Reads the intent from the application's shadow, so it works whichever screen started the
        // picker.
        Intent pickRequest = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePickerActivity.class.getName(), pickRequest.getComponent().getClassName());
        // The ring advertises with an RSSI of -60 before the picker is built, so the picker finds
        // it; the signal bar must show a value above zero.
        ring.advertise(-60);
        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, pickRequest).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rv_devices);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The list holds two entries and the advertised device is the second one, at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.rv_device_name);
        assertEquals(ring.getDevice().getName(), name.getText().toString());
        assertTrue(((ProgressBar) list.getChildAt(1).findViewById(R.id.device_rssi)).getProgress() > 0);
        list.getChildAt(1).performClick();
        return picker;
    }

    /**
     * Returns COUNT(*) for rows where the column equals the value. The table and column names are
     * joined into the SQL text, while the value is passed as a bound argument.
     */
    static int rows(String table, String column, String value) {
        try (Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[]{value})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void ringReadingsReachTheTilesAndSQLite() throws Exception {
        MainActivity main = MainActivityTest.openMain();
        idleUntil(() -> main.getSharedPreferences("USER_DETAILS", 0).contains("current_user"));
        // The third argument marks a device that offers the ring service; the heart strap in the
        // other tests passes false.
        Ring ring = new Ring("AA:BB:CC:00:11:22", "Omnytraq ring", true);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect));
        // Tapping the device finishes the picker.
        assertTrue(pick(ring).isFinishing());

        ring.acceptConnection();
        idleUntil(() -> "Ring connected".equals(ShadowToast.getTextOfLatestToast()));
        // Once connected, the ring's address is saved as ringId.
        assertEquals("AA:BB:CC:00:11:22", new SessionManager().getPreferences(main, "ringId"));
        // The five values show up as steps 120, SpO2 97, heart rate 72 and body temperature 36.6,
        // as the assertions below check.
        ring.send(Ring.readings(120, 97, 72, 25.5f, 36.6f));
        idleUntil(() -> rows("heartRate", "rate", "72") == 1);
        // One HRV message with two intervals, 820 and 860, produces two bmdt rows for this ring.
        ring.send(Ring.hrv(61, new int[]{1, 0}, new int[]{820, 860}));
        idleUntil(() -> rows("bmdt", "ringId", "AA:BB:CC:00:11:22") == 2);

        assertEquals("72 bpm", ((TextView) main.heartRateFragment.getView().findViewById(R.id.hr_text)).getText().toString());
        assertEquals("SpO2 97%", ((TextView) main.spo2Fragment.getView().findViewById(R.id.spo2_text)).getText().toString());
        assertTrue(((TextView) main.pedometerFragment.getView().findViewById(R.id.raw_x)).getText().toString().endsWith("steps"));
        // Body temperature is shown with two decimals and a degree Celsius sign.
        assertEquals("36.60\u00b0C", ((TextView) main.pedometerFragment.getView().findViewById(R.id.body_temp)).getText().toString());
        assertEquals(1, rows("heartRate", "rate", "72"));
        assertEquals(1, rows("spo2", "spo2Percentage", "97"));
        assertEquals(1, rows("pedometer", "steps", "120"));
        assertEquals(1, rows("bmdt", "numBeats", "61"));
        assertEquals(Ring.FIRMWARE_VERSION, Settings.getFirmwareVersion());

        ring.disconnect();
        idleUntil(() -> "Ring disconnected".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDeviceWithoutTheRingServiceDoesNotBecomeTheRing() throws Exception {
        // The stored ring id R0 must survive a connection to a device that is not a ring.
        new SessionManager().setPreferences(app, "ringId", "R0");
        MainActivity main = MainActivityTest.openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect));
        Ring notARing = new Ring("AA:BB:CC:00:33:44", "Heart strap", false);
        pick(notARing);
        notARing.acceptConnection();
        idleUntil(() -> main.getString(R.string.error_unsupported_device).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("Ring connected"));
        assertEquals("R0", new SessionManager().getPreferences(main, "ringId"));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndNoAdapterIsReported() throws Exception {
        MainActivity main = MainActivityTest.openMain();
        // Bluetooth is turned off only after the home screen is open; connecting then asks for it
        // through a started-for-result ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // The supported flag is static, so finally restores it for later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect));
            assertEquals(main.getString(R.string.notifier_bluetooth_unsupported), ShadowToast.getTextOfLatestToast());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void campMeasurementPicksADeviceAndReportsAnUnsupportedOne() throws Exception {
        // SenseManager is a singleton and is initialised with the application before the camp
        // screen uses it.
        SenseManager.getInstance().init(app);
        CampMeasurementActivity camp = Robolectric.buildActivity(CampMeasurementActivity.class).setup().get();
        type(camp, R.id.firstName, "Ada");
        type(camp, R.id.age, "40");
        camp.findViewById(R.id.start).performClick();
        ActivityController<DevicePickerActivity> picker = Robolectric.buildActivity(DevicePickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Backing out of the picker and destroying it leaves SenseManager with no device.
        picker.get().onBackPressed();
        picker.pause().stop().destroy();
        assertNull(SenseManager.getInstance().getDevice());

        camp.findViewById(R.id.start).performClick();
        Ring notARing = new Ring("AA:BB:CC:00:33:44", "Heart strap", false);
        pick(notARing);
        // The camp flow keeps whichever device was picked, even one without the ring service, and
        // reports it as unsupported only after connecting.
        assertEquals(notARing.getDevice(), SenseManager.getInstance().getDevice());
        notARing.acceptConnection();
        idleUntil(() -> camp.getString(R.string.error_unsupported_device).equals(ShadowToast.getTextOfLatestToast()));
    }
}
