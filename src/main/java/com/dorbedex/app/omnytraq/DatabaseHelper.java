/*
 * Defines and opens the app's SQLite schema: tables for ring sensor readings (steps, heart rate,
 * SpO2, humidity, body and ambient temperature, BM/DT), events and their parameters, a cloud sync
 * marker, and hospital patients and records. getInstance hands out one shared helper, and its
 * constructor opens the writable database into the static db field. For that shared helper, the
 * overridden getters add a reference to the connection on each call. onCreate builds the base
 * tables and then replays the upgrade steps, so a fresh install reaches the same schema that
 * onUpgrade's cumulative version blocks produce on an existing one.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String TAG = "OMNYTRAQ.DatabaseHelper";
  /**
   * Set by every constructor call to the connection opened there. Package-private and static, so
   * any class in this package can reach the last opened connection without calling a getter.
   */
  static SQLiteDatabase db;
  /**
   * Null until the first getInstance call. referenced() compares against it to decide whether a
   * getter adds a reference.
   */
  private static DatabaseHelper dbHelper;
  private static final String DB_NAME = "dorbedex10.db";
  /**
   * Each onUpgrade block handles one version, up to oldVersion < 9. Raising this number needs a
   * matching new block there and the same step replayed in onCreate.
   */
  private static final int DB_VERSION = 9;

  public static final String TABLE_HOSPITAL_PATIENTS = "hospitalPatients";
  public static final String TABLE_HOSPITAL_RECORDS = "hospitalRecords";
  private static final String TABLE_EVENTS = "events";
  private static final String TABLE_EVENT_PARAMS = "eventParams";
  public static final String TABLE_HEALTH_ALERTS = "healthAlerts";
  public static final String TABLE_PEDOMETER = "pedometer";
  public static final String TABLE_HEART_RATE = "heartRate";
  public static final String TABLE_BM_DT = "bmdt";
  public static final String TABLE_BODY_TEMP = "bodyTemp";
  public static final String TABLE_AMBI_TEMP = "ambiTemp";
  public static final String TABLE_HUMIDITY = "humidity";
  public static final String TABLE_SPO2 = "spo2";
  public static final String TABLE_CLOUD_SYNC = "cloudSync";

  // Common metadata columns
  public static final String COL_TIME = "insertTime";
  /**
   * RING_ID and COL_RING_ID hold the same text, so either one names the ringId column used by
   * every table that stores one.
   */
  public static final String COL_USER_ID = "userId";
  public static final String RING_ID = "ringId";
  public static final String COL_RING_ID = "ringId";

  // Column names for table : Pedometer data
  public static final String COL_STEPS = "steps";

  // Column names for table : SPO2 data
  public static final String COL_SPO2_PERCENTAGE = "spo2Percentage";

  // Column names for table : Humidity data
  public static final String COL_HUMIDITY = "humidity";

  // Column names for table : Body Temp
  public static final String COL_BODY_TEMP = "bodyTemp";

  // Column names for table : Ambient Temp
  public static final String COL_AMBI_TEMP = "ambiTemp";

  // Column names for table : Heart Rate data
  public static final String COL_RATE = "rate";
  /**
   * These two columns reach heartRate only through upgrade step 5. The step 6 drop and recreate
   * removes them again.
   */
  public static final String COL_BEATS_MISSED = "beatsMissed";
  public static final String COL_VARIANCE = "variance";

  // Column names for table : Health Alerts data
  public static final String COL_ALERT_NAME = "alertName";
  /**
   * These share their text with the private DESCRIPTION and SEVERITY names of the events table, so
   * either pair names the same column.
   */
  public static final String COL_DESCRIPTION = "description";
  public static final String COL_VALUE = "value";
  public static final String COL_ENTITY = "entity";
  public static final String COL_SEVERITY = "severity";

  // Column names for table : Cloud Sync data
  public static final String COL_LAST_SENT = "lastSent";

  // Column names for table : Heart Rate Variability
  public static final String COL_DT = "variance";
  /**
   * These hold the same strings as COL_VARIANCE and COL_BEATS_MISSED, so the bmdt table's columns
   * are literally named variance and beatsMissed.
   */
  public static final String COL_BM = "beatsMissed";

  // Hospital_patients table
  public static final String ID = "id";
  /**
   * ID is a text column found in several tables next to each table's own integer _id key, so the
   * two are separate values.
   */
  public static final String UUID = "uuid";
  public static final String NAME = "name";
  public static final String AGE = "age";
  public static final String GENDER = "gender";
  public static final String EMAIL_ID = "emailId";
  public static final String PHONE = "phone";
  public static final String TENANT_ID = "tenantId";

  // Hospital Record table
  public static final String PATIENT_ID = "patientId";
  public static final String HR_DORBEDEX = "hrDorbedex";
  public static final String HR_MANUAL = "hrManual";
  public static final String SPO2_DORBEDEX = "spo2Dorbedex";
  public static final String SPO2_MANUAL = "spo2Manual";

  // Events table
  private static final String EVENT_NAME = "eventName";
  /**
   * ALARM and CLEARED are declared BOOLEAN. SQLite has no boolean storage class and gives that
   * type name numeric affinity, so the values are stored as numbers.
   */
  private static final String ALARM = "alarm";
  private static final String COUNT = "count";
  private static final String DESCRIPTION = "description";
  private static final String FIRST_EVENT_TIME = "firstEventTime";
  private static final String LAST_EVENT_TIME = "lastEventTime";
  private static final String CLEARED = "cleared";
  private static final String SEVERITY = "severity";

  // Event params table
  private static final String COL_NAME = "name";

  // Number of beats column added to the BM/DT table
  public static final String COL_NUM_BEATS = "numBeats";

  // SQL Queries

  private static final String CREATE_HOSPITAL_PATIENTS_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_HOSPITAL_PATIENTS + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + ID + " VARCHAR, "
                  + UUID + " VARCHAR, "
                  + NAME + " VARCHAR, "
                  + GENDER + " VARCHAR, "
                  + AGE + " INTEGER, "
                  + PHONE + " VARCHAR, "
                  + EMAIL_ID + " VARCHAR, "
                  + COL_TIME + " LONG, "
                  + TENANT_ID + " VARCHAR"
                  + ");";

  /**
   * Each record's patientId, ringId and tenantId are plain text columns. No foreign key ties a
   * record to a row in hospitalPatients.
   */
  private static final String CREATE_HOSPITAL_RECORDS_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_HOSPITAL_RECORDS + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + ID + " VARCHAR, "
                  + PATIENT_ID + " VARCHAR, "
                  + RING_ID + " VARCHAR, "
                  + TENANT_ID + " VARCHAR, "
                  + HR_DORBEDEX + " INTEGER, "
                  + HR_MANUAL + " INTEGER, "
                  + SPO2_DORBEDEX + " INTEGER, "
                  + SPO2_MANUAL + " INTEGER, "
                  + COL_TIME + " LONG"
                  + ");";

  /**
   * Without IF EXISTS, this statement raises an error when hospitalPatients is absent.
   */
  private static final String DROP_TABLE_HOSPITAL_PATIENTS =
          "DROP TABLE " + TABLE_HOSPITAL_PATIENTS;

  /**
   * Has no _id or other key, so duplicate id/name/value rows are all kept.
   */
  private static final String CREATE_EVENT_PARAMS_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT_PARAMS + "("
                  + ID + " VARCHAR, "
                  + COL_NAME + " VARCHAR, "
                  + COL_VALUE + " VARCHAR"
                  + ");";

  private static final String CREATE_EVENTS_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + ID + " VARCHAR, "
                  + EVENT_NAME + " VARCHAR, "
                  + RING_ID + " VARCHAR, "
                  + SEVERITY + " VARCHAR, "
                  + ALARM + " BOOLEAN, "
                  + COUNT + " INTEGER, "
                  + DESCRIPTION + " VARCHAR, "
                  + FIRST_EVENT_TIME + " LONG,"
                  + LAST_EVENT_TIME + " LONG, "
                  + CLEARED + " BOOLEAN"
                  + ");";

  /**
   * Without IF EXISTS, this raises an error when healthAlerts is absent. Both onCreate and upgrade
   * step 3 run it after the table should already exist.
   */
  private static final String DROP_ALERTS_TABLE = "DROP TABLE " + TABLE_HEALTH_ALERTS;

  /**
   * The numBeats column is not part of this statement. Step 8 adds it with ALTER, both on upgrade
   * and in onCreate's replay.
   */
  private static final String CREATE_BM_DT_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_BM_DT + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_USER_ID + " VARCHAR, "
                  + COL_DT + " INTEGER, "
                  + COL_BM + " INTEGER"
                  + ");";

  /**
   * Creates heart rate with only time, ring and rate. userId comes later through ALTER, and the
   * same statement is reused when step 6 rebuilds the table.
   */
  private static final String CREATE_HEART_RATE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_HEART_RATE + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_RATE + " INTEGER"
                  + ");";

  /**
   * A row inserted without a lastSent value gets this fixed default instead of null.
   */
  private static final String CREATE_CLOUD_SYNC =
          "CREATE TABLE IF NOT EXISTS " + TABLE_CLOUD_SYNC + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + RING_ID + " VARCHAR, "
                  + COL_LAST_SENT + " LONG DEFAULT 1325404800000"
                  + ");";

  /**
   * Once onCreate or step 3 has run, this table no longer exists, because both drop it right
   * after.
   */
  private static final String CREATE_HEALTH_ALERTS =
          "CREATE TABLE IF NOT EXISTS " + TABLE_HEALTH_ALERTS + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + COL_ALERT_NAME + " VARCHAR, "
                  + COL_DESCRIPTION + " VARCHAR, "
                  + COL_VALUE + " FLOAT, "
                  + COL_ENTITY + " VARCHAR, "
                  + COL_SEVERITY + " VARCHAR"
                  + ");";

  /**
   * Type names follow SQLite affinity rules. LONG matches none of the integer, text or real
   * patterns and gets numeric affinity, VARCHAR gets text, and FLOAT gets real.
   */
  private static final String CREATE_BODY_TEMP =
          "CREATE TABLE IF NOT EXISTS " + TABLE_BODY_TEMP + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_BODY_TEMP + " FLOAT"
                  + ");";

  private static final String CREATE_AMBI_TEMP =
          "CREATE TABLE IF NOT EXISTS " + TABLE_AMBI_TEMP + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_AMBI_TEMP + " FLOAT"
                  + ");";

  private static final String CREATE_HUMIDITY =
          "CREATE TABLE IF NOT EXISTS " + TABLE_HUMIDITY + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_HUMIDITY + " INTEGER"
                  + ");";

  private static final String CREATE_PEDOMETER =
          "CREATE TABLE IF NOT EXISTS " + TABLE_PEDOMETER + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_STEPS + " INTEGER"
                  + ");";

  private static final String CREATE_SPO2 =
          "CREATE TABLE IF NOT EXISTS " + TABLE_SPO2 + " ("
                  + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                  + COL_TIME + " LONG, "
                  + RING_ID + " VARCHAR, "
                  + COL_SPO2_PERCENTAGE + " INTEGER"
                  + ");";

  // Adding Column USER ID to HeartRate, BodyTemp, Steps and spO2
  private static final String ALTER_HEART_RATE_ADD_USER_ID =
          "ALTER TABLE " + TABLE_HEART_RATE + " " +
                  "ADD COLUMN " + COL_USER_ID + " VARCHAR DEFAULT '69ec18d9-baa5-4fbc-8b28-224d174f7027';";

  /**
   * ADD COLUMN with a DEFAULT fills every existing row with that default, so older readings share
   * one userId value.
   */
  private static final String ALTER_BODY_TEMP_ADD_USER_ID =
          "ALTER TABLE " + TABLE_BODY_TEMP + " " +
                  "ADD COLUMN " + COL_USER_ID + " VARCHAR DEFAULT '69ec18d9-baa5-4fbc-8b28-224d174f7027';";

  private static final String ALTER_PEDOMETER_ADD_USER_ID =
          "ALTER TABLE " + TABLE_PEDOMETER + " " +
                  "ADD COLUMN " + COL_USER_ID + " VARCHAR DEFAULT '69ec18d9-baa5-4fbc-8b28-224d174f7027';";

  private static final String ALTER_SPO2_ADD_USER_ID =
          "ALTER TABLE " + TABLE_SPO2 + " " +
                  "ADD COLUMN " + COL_USER_ID + " VARCHAR DEFAULT '69ec18d9-baa5-4fbc-8b28-224d174f7027';";

  /**
   * Dropping the table deletes all stored heart rate rows, not just its extra columns.
   */
  private static final String DROP_HEART_RATE_TABLE =
          "DROP TABLE " + TABLE_HEART_RATE;

  /**
   * Existing bmdt rows read numBeats as 0 after this runs.
   */
  private static final String ALTER_BM_DT_TABLE_ADD_NUM_BEATS =
          "ALTER TABLE " + TABLE_BM_DT + " " +
                  "ADD COLUMN " + COL_NUM_BEATS + " INTEGER DEFAULT 0;";

  private static final String ALTER_AMBI_TEMP_ADD_USER_ID =
          "ALTER TABLE " + TABLE_AMBI_TEMP + " " +
          "ADD COLUMN " + COL_USER_ID + " VARCHAR DEFAULT '69ec18d9-baa5-4fbc-8b28-224d174f7027';";

  /**
   * Runs inside getInstance before dbHelper is assigned, so referenced() adds no reference to the
   * connection opened here. Any onCreate or onUpgrade callback fires during this first open.
   */
  public DatabaseHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
    Log.i(TAG, "Opening db conn....");
    // Locks on the instance being built. getInstance already serializes its own calls through the
    // class lock.
    synchronized (DatabaseHelper.this) {
      db = this.getWritableDatabase();
    }
  }

  /**
   * The shared helper's callers each close what they get, so each gets a reference of its own:
   * a close then ends only that caller's use and leaves the connection open for the others.
   */
  @Override
  public SQLiteDatabase getWritableDatabase() {
    return referenced(super.getWritableDatabase());
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    return referenced(super.getReadableDatabase());
  }

  private SQLiteDatabase referenced(SQLiteDatabase database) {
    // Only the shared instance adds a reference. Helpers created directly with the constructor
    // return the connection unchanged.
    if (this == dbHelper) {
      database.acquireReference();
    }
    return database;
  }

  public static  synchronized DatabaseHelper getInstance(Context context) {
    // The first caller's context builds the helper, and contexts passed later are ignored.
    if(dbHelper == null) {
      Log.i(TAG, "Creating new DB object....");
      dbHelper = new DatabaseHelper(context);
    }
    return dbHelper;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    // Each base table gets its own try, so a failed CREATE is logged and the later tables are
    // still created.
    try {
      Log.i(TAG, "Before create table " + "CREATE_PEDOMETER");
      db.execSQL(CREATE_PEDOMETER);
      Log.i(TAG, "After create table " + "CREATE_PEDOMETER");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Pedometer Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_HEART_RATE");
      db.execSQL(CREATE_HEART_RATE);
      Log.i(TAG, "After create table " + "CREATE_HEART_RATE");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Heart Rate Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_SPO2");
      db.execSQL(CREATE_SPO2);
      Log.i(TAG, "After create table " + "CREATE_SPO2");
    } catch (Exception e) {
      Log.e(TAG, "Error creating SPO2 Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_HUMIDITY");
      db.execSQL(CREATE_HUMIDITY);
      Log.i(TAG, "After create table " + "CREATE_HUMIDITY");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Humidity Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_AMBI_TEMP");
      db.execSQL(CREATE_AMBI_TEMP);
      Log.i(TAG, "After create table " + "CREATE_AMBI_TEMP");
    } catch (Exception e) {
      Log.e(TAG, "Error creating AMBITEMP Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_BODY_TEMP");
      db.execSQL(CREATE_BODY_TEMP);
      Log.i(TAG, "After create table " + "CREATE_BODY_TEMP");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Body temp Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_HEALTH_ALERTS");
      db.execSQL(CREATE_HEALTH_ALERTS);
      Log.i(TAG, "After create table " + "CREATE_HEALTH_ALERTS");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Health Alerts Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_CLOUD_SYNC");
      db.execSQL(CREATE_CLOUD_SYNC);
      Log.i(TAG, "After create table " + "CREATE_CLOUD_SYNC");
    } catch (Exception e) {
      Log.e(TAG, "Error creating Cloud Sync Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_HOSPITAL_PATIENTS_TABLE");
      db.execSQL(CREATE_HOSPITAL_PATIENTS_TABLE);
      Log.i(TAG, "After create table " + "CREATE_HOSPITAL_PATIENTS_TABLE");
    } catch (Exception e) {
      Log.e(TAG, "Error creating HOSPITAL PATIENTS Table", e);
    }

    try {
      Log.i(TAG, "Before create table " + "CREATE_HOSPITAL_RECORDS_TABLE");
      db.execSQL(CREATE_HOSPITAL_RECORDS_TABLE);
      Log.i(TAG, "After create table " + "CREATE_HOSPITAL_RECORDS_TABLE");
    } catch (Exception e) {
      Log.e(TAG, "Error creating HOSPITAL RECORDS Table", e);
    }

    // Replays upgrade steps 2, 3, 6, 7, 8 and 9 in their upgrade order. Step 4's tables were
    // created just above. Step 5 is skipped, since its columns would vanish in the step 6 rebuild.
    // Every statement shares one try.
    try {
      //Alter tables heartRate, bodyTemp, pedometer and spo2: Add column userId
    db.execSQL(ALTER_HEART_RATE_ADD_USER_ID);
    db.execSQL(ALTER_BODY_TEMP_ADD_USER_ID);
    db.execSQL(ALTER_PEDOMETER_ADD_USER_ID);
    db.execSQL(ALTER_SPO2_ADD_USER_ID);
    // Drops the healthAlerts table created a few lines above, matching the schema an upgraded
    // database ends with.
    db.execSQL(DROP_ALERTS_TABLE);
    db.execSQL(CREATE_EVENT_PARAMS_TABLE);
    db.execSQL(CREATE_EVENTS_TABLE);

    // Create the BM/DT table and recreate the heart rate table
    db.execSQL(CREATE_BM_DT_TABLE);
    // Drops the heartRate table that already received userId above. The recreated table lacks that
    // column, so the following ALTER adds it again without hitting a duplicate column.
    db.execSQL(DROP_HEART_RATE_TABLE);
    db.execSQL(CREATE_HEART_RATE);

    //Alter table heartRate: Add column userId
    db.execSQL(ALTER_HEART_RATE_ADD_USER_ID);

    // Steps 8 and 9: numBeats on bmdt and userId on ambiTemp.
    db.execSQL(ALTER_BM_DT_TABLE_ADD_NUM_BEATS);
    db.execSQL(ALTER_AMBI_TEMP_ADD_USER_ID);


    } catch(Exception e) {
      // Only logged, not thrown, so onCreate returns normally even if a replayed step failed
      // partway.
      Log.e(TAG, "Error running upgrade in onCreate()", e);
    }

  }

  /**
   * Example: a database at version 6 skips the first five blocks and runs only 7, 8 and 9. That
   * adds userId to heartRate, numBeats to bmdt and userId to ambiTemp.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The steps are cumulative and run in ascending order: a database at version 1 passes through
    // every block from 2 up to 9. Each block assumes the schema the earlier blocks left behind.
    // All blocks share one try, so the first failing statement skips every later step. The
    // failure is logged and thrown on, so the upgrade is rolled back, the old version number stays
    // and the steps run again on the next open.
    try {
      // ADD COLUMN raises an error if the column already exists, so this step relies on these four
      // tables still lacking userId.
      if(oldVersion < 2) {
        //upgrade scripts
        Log.i(TAG, "Alter table: Add userId column");
        db.execSQL(ALTER_HEART_RATE_ADD_USER_ID);
        db.execSQL(ALTER_BODY_TEMP_ADD_USER_ID);
        db.execSQL(ALTER_PEDOMETER_ADD_USER_ID);
        db.execSQL(ALTER_SPO2_ADD_USER_ID);
        Log.i(TAG, "Alter table: Add userId column completed successfully");
      }

      if(oldVersion < 3) {
        Log.i(TAG, "Drop alerts table and create events table");
        db.execSQL(DROP_ALERTS_TABLE);
        db.execSQL(CREATE_EVENT_PARAMS_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
        Log.i(TAG, "Drop alerts table and create events table completed successfully");
      }

      if(oldVersion < 4) {
        Log.i(TAG, "Create hospitalPatients and hospitalRecords table");
        // Step 4 drops hospitalPatients before recreating it, so this step needs the table to
        // already exist and discards its rows.
        db.execSQL(DROP_TABLE_HOSPITAL_PATIENTS);
        db.execSQL(CREATE_HOSPITAL_PATIENTS_TABLE);
        db.execSQL(CREATE_HOSPITAL_RECORDS_TABLE);
        Log.i(TAG, "Create hospitalPatients table and hospitalRecords completed successfully");
      }

      if(oldVersion < 5) {
        Log.i(TAG, "Alter table HR: Add beatsMissed and Variance columns");
        // These two constants are declared at the end of the class. Static fields are all
        // initialized when the class loads, so they are set before any method runs.
        db.execSQL(ALTER_HEART_RATE_ADD_BEATS_MISSED);
        db.execSQL(ALTER_HEART_RATE_ADD_VARIANCE);
        Log.i(TAG, "Alter table HR: Add beatsMissed and Variance columns successful");
      }

      if(oldVersion < 6) {
          Log.i(TAG, "Drop BM and DT from heart rate table and create new BM_DT Table");
          // bmdt is created before heartRate is dropped. The rebuilt heartRate loses its stored
          // rows along with userId, beatsMissed and variance, which is why block 7 re-adds userId.
          db.execSQL(CREATE_BM_DT_TABLE);
          db.execSQL(DROP_HEART_RATE_TABLE);
          db.execSQL(CREATE_HEART_RATE);
          Log.i(TAG, "Drop BM and DT from heart rate table and create new BM_DT Table: successful");
      }

      // The recreated heart rate table needs the userId column again
      if(oldVersion < 7) {
        db.execSQL(ALTER_HEART_RATE_ADD_USER_ID);
      }

      if(oldVersion < 8) {
        db.execSQL(ALTER_BM_DT_TABLE_ADD_NUM_BEATS);
      }

      if(oldVersion < 9) {
        db.execSQL(ALTER_AMBI_TEMP_ADD_USER_ID);
      }

      Log.i(TAG, "Completed database Upgrade successfully");
    } catch (Exception e) {
      Log.e(TAG, "Error Upgrading database ", e);
      e.printStackTrace();
      // The try only throws unchecked exceptions, so Java's precise rethrow lets e be thrown again
      // without a throws clause.
      throw e;
    }
  }

  //heart rate
  private static final String ALTER_HEART_RATE_ADD_BEATS_MISSED =
          "ALTER TABLE " + TABLE_HEART_RATE + " " +
                  "ADD COLUMN " + COL_BEATS_MISSED + " INTEGER DEFAULT 0;";

  /**
   * ALTER_HEART_RATE_ADD_BEATS_MISSED and this constant give existing heartRate rows 0 for the new
   * columns. Only upgrade step 5 uses them.
   */
  private static final String ALTER_HEART_RATE_ADD_VARIANCE =
          "ALTER TABLE " + TABLE_HEART_RATE + " " +
                  "ADD COLUMN " + COL_VARIANCE + " INTEGER DEFAULT 0;";
}
