/*
 * Writes readings straight into the local tables, then checks that ReportProcessor moves them to
 * the cloud server and that the comms clients deliver emails and texts there. A cloud server is
 * started before each test and stopped after it, and the database handle comes from the app's
 * DatabaseHelper singleton. Records may reach the cloud after a process call returns, so every
 * check on cloud contents first waits with idleUntil. Rows in the cloudSync table are counted as
 * the app's marks of what it last sent.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import org.robolectric.RuntimeEnvironment;

import com.dorbedex.app.omnytraq.msg.entities.Email;
import com.dorbedex.app.omnytraq.msg.entities.TextMessage;
import com.dorbedex.app.omnytraq.service.comms.EmailClient;
import com.dorbedex.app.omnytraq.service.comms.SmsClient;
import com.dorbedex.stubs.cloud.CloudServer;
import com.dorbedex.util.DatabaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private CloudServer cloud;
    private Context context;
    /**
     * This is the writable handle of the app's own database, so rows inserted here are the ones
     * ReportProcessor reads.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the server is always stopped.
        cloud.stop();
    }

    /**
     * The value is stored as its string form, so 36.6 goes in as "36.6", and every row belongs to
     * user u1.
     */
    private void insert(String table, String column, Object value, long time, String ringId) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        values.put("insertTime", time);
        values.put("ringId", ringId);
        values.put("userId", "u1");
        db.insert(table, null, values);
    }

    /**
     * insertLastSentTime adds rows here, as the pruning test shows.
     */
    private int cloudSyncRows() {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM cloudSync", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void processSendsEveryTypeThenOnlyWhatIsNew() throws Exception {
        long now = System.currentTimeMillis();
        // Heart rates 70, 71 and 72 are inserted in time order, so the third record sent must
        // carry 72.
        for (int i = 0; i < 3; i++) {
            insert("heartRate", "rate", 70 + i, now - 5000 + i, "R1");
        }
        for (int i = 0; i < 105; i++) {
            insert("pedometer", "steps", i, now - 5000 + i, "R1");
        }
        insert("spo2", "spo2Percentage", 97, now - 4000, "R1");
        insert("bodyTemp", "bodyTemp", 36.6, now - 4000, "R1");
        // This row belongs to another ring, and process("R1") must leave it out, which keeps the
        // heart rate count at 3.
        insert("heartRate", "rate", 99, now - 4000, "OTHER");

        assertTrue(ReportProcessor.getInstance(context).process("R1"));
        // The wait covers both the last pedometer row and the cloudSync rows, because either may
        // still be arriving.
        idleUntil(() -> cloud.records("pedometer").size() == 105 && cloudSyncRows() == 9);
        assertEquals(3, cloud.records("heartRate").size());
        assertEquals(72, cloud.records("heartRate").get(2).get("heartRate").getAsInt());
        assertEquals(1, cloud.records("spo2").size());
        assertEquals(1, cloud.records("bodyTemp").size());

        // The row is timed just after the first run. The 20 ms sleep puts it in the past before
        // the second run, which must send only this row: heart rate count 4, pedometer count still
        // 105.
        insert("heartRate", "rate", 80, System.currentTimeMillis() + 10, "R1");
        Thread.sleep(20);
        assertTrue(ReportProcessor.getInstance(context).process("R1"));
        idleUntil(() -> cloud.records("heartRate").size() == 4);
        assertEquals(80, cloud.records("heartRate").get(3).get("heartRate").getAsInt());
        assertEquals(105, cloud.records("pedometer").size());
    }

    @Test
    public void processAllAndLastDaySendAcrossRings() throws Exception {
        long now = System.currentTimeMillis();
        // There are two fresh rows on rings R1 and R2, plus an R1 row two days old. The last-day
        // run for R1 sends 1 record. processAll then sends all 3 again, making 4.
        insert("heartRate", "rate", 70, now - 1000, "R1");
        insert("heartRate", "rate", 71, now - 1000, "R2");
        insert("heartRate", "rate", 72, now - 2 * DateUtils.DAY_IN_MILLIS, "R1");

        assertTrue(ReportProcessor.getInstance(context).processLastDayData("R1"));
        idleUntil(() -> cloud.records("heartRate").size() == 1);

        assertTrue(ReportProcessor.getInstance(context).processAll());
        idleUntil(() -> cloud.records("heartRate").size() == 4);
    }

    @Test
    public void processWithTheCloudDownSendsNothing() throws Exception {
        insert("heartRate", "rate", 70, System.currentTimeMillis() - 1000, "R1");
        // With the server down, process must report false and write no cloudSync row.
        cloud.stop();
        assertFalse(ReportProcessor.getInstance(context).process("R1"));
        assertEquals(0, cloudSyncRows());
    }

    @Test
    public void deleteLastSentTimePrunesRowsOlderThanThirtyDays() {
        ReportProcessor processor = ReportProcessor.getInstance(context);
        // These rows lie 31 and 29 days back, on either side of the thirty-day cut, so exactly one
        // should survive.
        processor.insertLastSentTime(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS, "R1");
        processor.insertLastSentTime(System.currentTimeMillis() - 29 * DateUtils.DAY_IN_MILLIS, "R1");
        DatabaseUtil.deleteLastSentTime(context);
        assertEquals(1, cloudSyncRows());
    }

    @Test
    public void emailAndTextMessageReachTheCloud() throws Exception {
        // Each message is checked on the cloud side by the address field the server stored: to for
        // the email, phoneNumber for the text.
        new EmailClient().sendEmail(context, new Email("care@example.com", "Omnytraq ALERT", "High heart rate"));
        new SmsClient().sendSMS(context, new TextMessage("5550100", "High heart rate"));
        idleUntil(() -> cloud.messages("email").size() == 1 && cloud.messages("textMessage").size() == 1);
        assertEquals("care@example.com", cloud.messages("email").get(0).get("to").getAsString());
        assertEquals("5550100", cloud.messages("textMessage").get(0).get("phoneNumber").getAsString());
    }
}
