/*
 * Reads ring sensor readings and hospital data stored in the local SQLite database within a time
 * window and hands them to the cloud dispatcher, in batches when a list is long. A sync starts at
 * processLastDayData, process or processAll, which choose a window start (one day back, the ring's
 * last stored send time, or a fixed early value) and then call processRecords. processRecords
 * checks the cloud connection, runs one query method per table, sets the window end and ring on
 * the dispatcher, and dispatches each non-empty list. The query methods share the db field and
 * each opens and closes it, so they are synchronized on the single instance. Send times are
 * written to the cloudSync table by insertLastSentTime and read back by getLastSentTime.
 */
package com.dorbedex.app.omnytraq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.BodyTemperature;
import com.dorbedex.app.omnytraq.msg.entities.HeartRate;
import com.dorbedex.app.omnytraq.msg.entities.HeartRateVariability;
import com.dorbedex.app.omnytraq.msg.entities.HospitalPatient;
import com.dorbedex.app.omnytraq.msg.entities.HospitalRecords;
import com.dorbedex.app.omnytraq.msg.entities.Pedometer;
import com.dorbedex.app.omnytraq.msg.entities.Spo2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only one instance exists, created by getInstance; the constructor is private.
 */
public class ReportProcessor {

    private static final String COL_BODY_TEMP = "bodyTemp";
    private static final String COL_RATE = "rate";
    private static final String COL_SPO2_PERCENTAGE = "spo2Percentage";
    private static final String COL_TIME = "insertTime";
    private static final String COL_STEPS = "steps";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_USER_ID = "userId";
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String TABLE_PEDOMETER = "pedometer";
    private static final String TABLE_BODY_TEMP = "bodyTemp";
    private static final String TABLE_SPO2 = "spo2";
    /**
     * insertLastSentTime writes to this table through COL_LAST_SENT and COL_RING_ID, while
     * getLastSentTime queries it by literal names, so a rename has to change both places.
     */
    public static final String TABLE_CLOUD_SYNC = "cloudSync";
    public static final String COL_ID = "_id";
    public static final String COL_LAST_SENT = "lastSent";
    private Context context;
    private SessionManager manager = new SessionManager();
    public static final String TAG = "OMNYTRAQ.ReportProcessor";
    private DatabaseHelper dbHelper;
    /**
     * Database handle shared by every query method. Each method reassigns it and closes it in its
     * finally block, which is why those methods are synchronized on this instance.
     */
    private SQLiteDatabase db;
    /**
     * The single instance returned by getInstance.
     */
    private static ReportProcessor processor;
    private static MainActivity.CloudPusher cloudPusher;


    /**
     * The DatabaseHelper built here serves every read and write made by this instance.
     */
    private ReportProcessor(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Creates the instance on first use. The context from the first call is the one kept; contexts
     * passed on later calls are ignored.
     */
    public static ReportProcessor getInstance(Context context)  {
        if(processor == null) {
            processor = new ReportProcessor(context);
        }
        return processor;
    }

    /**
     * Syncs a trailing one-day window ending now and ignores any stored send time. For example,
     * with now = 1,000,000,000 ms the window starts at 1,000,000,000 − 86,400,000 = 913,600,000.
     * The result is logged and then returned.
     */
    public boolean processLastDayData(String ringId) {
        boolean success = false;
        Log.i(TAG, "Start syncing all the data generated in the last 24 hours");
        // Only startTime is passed on; processRecords reads the clock again to get its own window
        // end.
        long endTime = System.currentTimeMillis();
        long startTime = endTime - DateUtils.DAY_IN_MILLIS;
        success = processRecords(ringId, startTime, false);
        if (success) {
            Log.i(TAG, "Successfully synced all the data generated in the last 24 hours");
        } else {
            Log.e(TAG, "Error syncing all the data generated in the last 24 hours");
        }

        return success;
    }

    /**
     * Incremental sync for one ring. The window starts at the newest send time stored for that
     * ring in cloudSync, or at getLastSentTime's default when no row exists. A null or empty
     * ringId makes both the lookup and the queries span all rings.
     */
    public boolean process(String ringId) {
        return processRecords(ringId, getLastSentTime(ringId), false);
    }

    /**
     * Sends data for every ring from a fixed early start up to now. A null ring makes each query
     * skip its ring filter, and true is passed as initialSync to every dispatch call.
     */
    public boolean processAll() {
        return processRecords(null, 28801000,true);
    }

    /**
     * Returns true when the cloud connection is up and nothing throws out of the work below. It
     * returns false when the connection is down or an exception escapes. A query that fails
     * returns null, and processRecords skips that list, so one unreadable table does not make the
     * result false. Each query uses SQL BETWEEN, so both ends of the window are inclusive.
     */
    private boolean processRecords(String ringId, long lastSentMillis, boolean initialSync) {
        boolean success = true;
        // The window end is read once, before any query runs, so all seven queries and the
        // dispatcher share the same upper bound. Rows inserted after this instant are left out of
        // this pass.
        long endTime = System.currentTimeMillis();
        try {
            CloudDispatcher cloudDispatcher =  CloudDispatcher.getInstance(context);
            // When the connection is down, no database read happens and the method returns false.
            if (cloudDispatcher.cloudConnectionUp()) {
                // All seven lists are loaded before anything is sent. The arguments follow the
                // query methods' end-then-start parameter order.
                List<HeartRate> heartRates = getAllHeartRateRecords(endTime, lastSentMillis, ringId);
                List<Pedometer> pedometerList = getAllPedometerRecords(endTime, lastSentMillis, ringId);
                List<BodyTemperature> tempList = getAllBodyTempRecords(endTime, lastSentMillis, ringId);
                List<Spo2> spo2List = getAllSpo2Records(endTime, lastSentMillis, ringId);
                List<HospitalRecords> hosRecords = getAllHospitalRecords(endTime, lastSentMillis, ringId);
                List<HospitalPatient> hospitalPatients = getAllHospitalPatients(endTime, lastSentMillis, ringId);
                List<HeartRateVariability> hrvs = getAllHRVRecords(endTime, lastSentMillis, ringId);

                //All clear, go ahead and make the last sent time as now.
                //This is our last sent time
                cloudDispatcher.lastSentMillis = endTime;
                //This is the ring for which sync is going on
                cloudDispatcher.ringId = ringId;

                // Lists with more than 100 entries are dispatched in chunks of 20
                if (heartRates != null && !heartRates.isEmpty()) {
                    // Only lists of more than 100 entries are split. Because the size is then
                    // above 20, the first end of 20 is always in range. For 105 entries the chunks
                    // are [0,20), [20,40), [40,60), [60,80) and [80,100), and then end is clamped
                    // so the last chunk is [100,105).
                    if (heartRates.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = heartRates.size();
                        while (start < listSize) {
                            // subList returns a view backed by heartRates, so the list must stay
                            // unchanged while the chunks are dispatched.
                            List<HeartRate> subList = heartRates.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchHeartRateList(subList, initialSync);
                            // Clamps the final chunk once end passes the size while start is still
                            // in range. When the size is a multiple of 20, for example 120, after
                            // the chunk [100,120) start becomes 120 and end 140. The clamp sets
                            // end to 120, and the loop stops because start is no longer below the
                            // size.
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchHeartRateList(heartRates, initialSync);
                    }
                }

                // Step records use the same rule: one call when there are 100 or fewer, otherwise
                // chunks of 20 with a clamped tail.
                if (pedometerList != null && !pedometerList.isEmpty()) {
                    if (pedometerList.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = pedometerList.size();
                        while (start < listSize) {
                            List<Pedometer> subList = pedometerList.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchPedometerList(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchPedometerList(pedometerList, initialSync);
                    }
                }

                // Body temperature lists use the same chunking and the same threshold of 100.
                if (tempList != null && !tempList.isEmpty()) {
                    if (tempList.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = tempList.size();
                        while (start < listSize) {
                            List<BodyTemperature> subList = tempList.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchBodyTempList(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchBodyTempList(tempList, initialSync);
                    }
                }

                // SpO2 lists use the same chunking and the same threshold of 100.
                if (spo2List != null && !spo2List.isEmpty()) {
                    if (spo2List.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = spo2List.size();
                        while (start < listSize) {
                            List<Spo2> subList = spo2List.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchSpo2List(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchSpo2List(spo2List, initialSync);
                    }
                }

                // Hospital records use the same chunking and pass initialSync in the same way.
                if (hosRecords != null && !hosRecords.isEmpty()) {
                    if (hosRecords.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = hosRecords.size();
                        while (start < listSize) {
                            List<HospitalRecords> subList = hosRecords.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchHospitalRecords(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchHospitalRecords(hosRecords, initialSync);
                    }
                }

                // Hospital patients use the same chunking and pass initialSync in the same way.
                if (hospitalPatients != null && !hospitalPatients.isEmpty()) {
                    if (hospitalPatients.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = hospitalPatients.size();
                        while (start < listSize) {
                            List<HospitalPatient> subList = hospitalPatients.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchHospitalPatients(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchHospitalPatients(hospitalPatients, initialSync);
                    }
                }

                // Heart rate variability lists use the same chunking and the same threshold of
                // 100.
                if (hrvs != null && !hrvs.isEmpty()) {
                    if (hrvs.size() > 100) {
                        int start = 0;
                        int end = 20;
                        int listSize = hrvs.size();
                        while (start < listSize) {
                            List<HeartRateVariability> subList = hrvs.subList(start, end);
                            start += 20;
                            end += 20;
                            cloudDispatcher.dispatchHRVList(subList, initialSync);
                            if ((end > listSize) && (start <= listSize)) {
                                end = listSize;
                            }
                        }
                    } else {
                        cloudDispatcher.dispatchHRVList(hrvs, initialSync);
                    }
                }
                // True is returned only after all seven lists have gone through their dispatch
                // calls.
                return success;
            } else {
                success = false;
            }
        }  catch (Exception e) {
            success = false;
            Log.e(TAG, "Error fetching from local DB and dispatching: " + e.getMessage());
            e.printStackTrace();

        }
        return success;
    }


    /**
     * Loads patient rows whose insertTime falls in [startTime, endTime], in ascending row id
     * order. Parameters come end first, then start. The ringId argument is not used in the query,
     * so patients from every ring in the window are returned. The result is an empty list when
     * nothing matches and null when reading fails.
     */
    protected synchronized List<HospitalPatient> getAllHospitalPatients(long endTime, long startTime, String ringId) {
        List<HospitalPatient> patients = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();

            String selectQuery = "SELECT * FROM hospitalPatients WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                    + " ORDER BY " + COL_ID + " ASC";

            Cursor cursor = db.rawQuery(selectQuery, null);
            // The cursor is moved to its first row and then stepped getCount times. With zero rows
            // the loop body never runs, and the empty list is returned.
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "Hospital Patient count: " + num);

            for (int index = 0;index < num; index++) {
                // column 0 is the local row id
                int columnCounter = 1;
                // Columns are read by position from SELECT *, so this sequence must match the
                // hospitalPatients table's column order exactly. Adding or reordering a column in
                // that table shifts every value read below it.
                String id = cursor.getString(columnCounter++);
                String uuid = cursor.getString(columnCounter++);
                String name = cursor.getString(columnCounter++);
                String gender = cursor.getString(columnCounter++);
                int age = cursor.getInt(columnCounter++);
                String phone = cursor.getString(columnCounter++);
                String email = cursor.getString(columnCounter++);
                long time = cursor.getLong(columnCounter++);
                String tenantId = cursor.getString(columnCounter++);

                HospitalPatient patient = new HospitalPatient();
                patient.setId(id);
                patient.setUuid(uuid);
                patient.setName(name);
                patient.setGender(gender);
                patient.setAge(age);
                patient.setPhone(phone);
                patient.setEmailId(email);
                patient.setTime(time);
                patient.setTenantId(tenantId);
                patients.add(patient);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            // Null rather than an empty list signals failure. processRecords skips a null list the
            // same way it skips an empty one.
            patients = null;
        } finally {
            // Runs even when the query throws, so the shared handle is closed before the next
            // synchronized method reopens it.
            db.close();
        }
        return patients;
    }


    /**
     * Works like getAllHospitalPatients but filters to one ring when ringId is non-empty. The ring
     * is passed as a bound ? argument, while the numeric bounds are concatenated into the SQL
     * text.
     */
    protected synchronized List<HospitalRecords> getAllHospitalRecords(long endTime, long startTime, String ringId) {
        List<HospitalRecords> records = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;

            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT * FROM hospitalRecords WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT * FROM hospitalRecords WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }

            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "Hospital Records count: " + num);

            for (int index = 0;index < num; index++) {
                // column 0 is the local row id
                int columnCounter = 1;
                // These positional reads depend on the hospitalRecords table's column order in the
                // same way as the patient reads do.
                String id = cursor.getString(columnCounter++);
                String hos_p_id = cursor.getString(columnCounter++);
                // The ring is read from the row rather than taken from the argument, so in an
                // unfiltered query each record keeps its own ring.
                String ringId2 = cursor.getString(columnCounter++);
                String tenantId = cursor.getString(columnCounter++);
                int hr_dorbedex = cursor.getInt(columnCounter++);
                int hr_manual = cursor.getInt(columnCounter++);
                int spo2_dorbedex = cursor.getInt(columnCounter++);
                int spo2_manual = cursor.getInt(columnCounter++);
                long time = cursor.getLong(columnCounter++);
                HospitalRecords record = new HospitalRecords();
                record.setId(id);
                record.setPatientId(hos_p_id);
                record.setTenantId(tenantId);
                record.setRingId(ringId2);
                record.setTime(time);
                record.setHrDorbedex(hr_dorbedex);
                record.setHrManual(hr_manual);
                record.setSpo2Dorbedex(spo2_dorbedex);
                record.setSpo2Manual(spo2_manual);
                records.add(record);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            records = null;
        } finally {
            db.close();
        }
        return records;
    }

    /**
     * Heart rate rows in the window, optionally for one ring. The query names its four columns, so
     * the reads below use indexes 0 to 3 in SELECT order rather than in table order.
     */
    protected synchronized List<HeartRate> getAllHeartRateRecords(long endTime, long startTime, String ringId) {
        List<HeartRate> heartRates = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT rate, insertTime, ringId, userId FROM heartRate WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT rate, insertTime, ringId, userId FROM heartRate WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }

            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "HR count: " + num);
            for (int index = 0; index < num; index++) {
                int rate = cursor.getInt(0);
                long time = cursor.getLong(1);
                String ringId2 = cursor.getString(2);
                String userId = cursor.getString(3);

                HeartRate heartRate = new HeartRate();
                // A new random UUID is generated on every fetch, so the same stored row gets a
                // different id each time it is read.
                String id = UUID.randomUUID().toString();
                heartRate.setId(id);
                heartRate.setHeartRate(rate);
                heartRate.setTime(time);
                heartRate.setRingId(ringId2);
                heartRate.setUserId(userId);
                heartRates.add(heartRate);
                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            heartRates = null;
        } finally {
            db.close();
        }
        return heartRates;
    }

    /**
     * Step counts, read in the same way as heart rates: four named columns, an optional ring
     * filter, an empty list for no rows and null on failure.
     */
    protected synchronized List<Pedometer> getAllPedometerRecords(long endTime, long startTime, String ringId) {
        List<Pedometer> pedometerList = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT steps, insertTime, ringId, userId FROM pedometer WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT steps, insertTime, ringId, userId FROM pedometer WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }

            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "Steps count: " + num);
            for (int index = 0;index < num; index++) {
                int steps = cursor.getInt(0);
                long time = cursor.getLong(1);
                String ringId2 = cursor.getString(2);
                String userId = cursor.getString(3);

                Pedometer pedometer = new Pedometer();
                // The same applies here: each read gives a stored row a fresh random id.
                String id = UUID.randomUUID().toString();
                pedometer.setId(id);
                pedometer.setSteps(steps);
                pedometer.setTime(time);
                pedometer.setRingId(ringId2);
                pedometer.setUserId(userId);
                pedometerList.add(pedometer);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            pedometerList = null;
        } finally {
            db.close();
        }
        return pedometerList;
    }

    /**
     * Body temperatures use the same pattern. The first column is read as a double rather than an
     * int.
     */
    protected synchronized List<BodyTemperature> getAllBodyTempRecords(long endTime, long startTime, String ringId) {
        List<BodyTemperature> temperatureList = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT bodyTemp, insertTime, ringId, userId FROM bodyTemp WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT bodyTemp, insertTime, ringId, userId FROM bodyTemp WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }

            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "body temp count: " + num);
            for (int index = 0; index < num; index++) {
                double temperature = cursor.getDouble(0);
                long time = cursor.getLong(1);
                String ringId2 = cursor.getString(2);
                String userId = cursor.getString(3);

                BodyTemperature bodyTemperature = new BodyTemperature();
                String id = UUID.randomUUID().toString();
                bodyTemperature.setId(id);
                bodyTemperature.setTemperature(temperature);
                bodyTemperature.setTime(time);
                bodyTemperature.setRingId(ringId2);
                bodyTemperature.setUserId(userId);
                temperatureList.add(bodyTemperature);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            temperatureList = null;
        } finally {
            db.close();
        }
        return temperatureList;
    }

    /**
     * SpO2 percentages use the same pattern. Each value is read as an int and set as the item's
     * value.
     */
    protected synchronized List<Spo2> getAllSpo2Records(long endTime, long startTime, String ringId) {
        List<Spo2> spo2List = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT spo2Percentage, insertTime, ringId, userId FROM spo2 WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT spo2Percentage, insertTime, ringId, userId FROM spo2 WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }

            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "spo2 count: " + num);
            for (int index = 0;index < num; index++) {
                int spo2 = cursor.getInt(0);
                long time = cursor.getLong(1);
                String ringId2 = cursor.getString(2);
                String userId = cursor.getString(3);

                Spo2 spo2Item = new Spo2();
                String id = UUID.randomUUID().toString();
                spo2Item.setId(id);
                spo2Item.setValue(spo2);
                spo2Item.setTime(time);
                spo2Item.setRingId(ringId2);
                spo2Item.setUserId(userId);
                spo2List.add(spo2Item);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            spo2List = null;
        } finally {
            db.close();
        }
        return spo2List;
    }

    /**
     * Heart rate variability rows come from the bmdt table and have six named columns: three ints,
     * then the time, ring and user. No id is set on these objects.
     */
    protected synchronized List<HeartRateVariability> getAllHRVRecords(long endTime, long startTime, String ringId) {
        List<HeartRateVariability> hrvs = new ArrayList<>();
        try {
            db = this.dbHelper.getReadableDatabase();

            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT numBeats, beatsMissed, variance, insertTime, ringId, userId FROM bmdt WHERE insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
            } else {
                selectQuery = "SELECT numBeats, beatsMissed, variance, insertTime, ringId, userId FROM bmdt WHERE ringId = ?"
                        + " AND insertTime BETWEEN " + startTime + " AND " + endTime
                        + " ORDER BY " + COL_ID + " ASC";
                selectionArgs = new String[]{ringId};
            }
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            cursor.moveToFirst();
            int num = cursor.getCount();
            Log.d(TAG, "hrv count: " + num);
            for(int index = 0; index < num; index++) {
                int numBeats = cursor.getInt(0);
                int beatsMissed = cursor.getInt(1);
                int variance = cursor.getInt(2);
                long time = cursor.getLong(3);
                String ringId2 = cursor.getString(4);
                String userId = cursor.getString(5);

                HeartRateVariability hrv = new HeartRateVariability();
                hrv.setNumBeats(numBeats);
                hrv.setBeatsMissed(beatsMissed);
                hrv.setVariance(variance);
                hrv.setTime(time);
                hrv.setRingId(ringId2);
                hrv.setUserId(userId);
                hrvs.add(hrv);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            hrvs = null;
        } finally {
            db.close();
        }
        return hrvs;
    }

    /**
     * Returns lastSent from the newest cloudSync row for the ring, or across all rings when ringId
     * is null or empty. "Newest" is decided by _id, not by the stored time. When no row matches or
     * the read fails, the default below is returned.
     */
    public synchronized long getLastSentTime(String ringId) {
        // This value is the fallback start used when no send time is stored.
        long lastSentMillis = 1476810610000L;
        try {
            db = this.dbHelper.getReadableDatabase();
            String selectQuery;
            String[] selectionArgs = null;
            if (ringId == null || ringId.isEmpty()) {
                selectQuery = "SELECT lastSent FROM cloudSync ORDER BY _id DESC LIMIT 1";
            } else {
                selectQuery = "SELECT lastSent FROM cloudSync WHERE ringId = ?"
                        + " ORDER BY _id DESC LIMIT 1";
                selectionArgs = new String[]{ringId};
            }
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            // When moveToFirst finds no row, the default stays in place.
            if (cursor.moveToFirst()) {
                lastSentMillis = cursor.getLong(0);
            }
            Log.d(TAG, "Last Sent Millis: " + lastSentMillis);
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching last sent millis from DB: " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.close();
        }
        return lastSentMillis;
    }

    /**
     * Appends a new cloudSync row instead of updating an existing one, and getLastSentTime's ORDER
     * BY _id DESC LIMIT 1 then finds this latest insert. If ringId is null, it is stored as NULL;
     * that row fails the ringId = ? filter and is seen only by the unfiltered lookup.
     */
    public synchronized void insertLastSentTime(long lastSentMillis, String ringId) {
        Log.i(TAG, "Inserting last sent time: " + lastSentMillis);
        db = this.dbHelper.getWritableDatabase();
        // Holds the two values for the new row, keyed by the column constants that getLastSentTime
        // reads back.
        ContentValues cv = new ContentValues(2);
        cv.put(COL_LAST_SENT, lastSentMillis);
        cv.put(COL_RING_ID, ringId);
        db.insert(TABLE_CLOUD_SYNC, null, cv);
    }

}
