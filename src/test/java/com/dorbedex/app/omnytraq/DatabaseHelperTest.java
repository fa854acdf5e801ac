package com.dorbedex.app.omnytraq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(1).equals(column)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks one marker column per table, most of them columns that later versions add; only
     * existence is checked, not types.
     */
    private static void assertCurrentSchema(SQLiteDatabase db) {
        assertTrue(hasColumn(db, "heartRate", "userId"));
        assertTrue(hasColumn(db, "pedometer", "userId"));
        assertTrue(hasColumn(db, "spo2", "userId"));
        assertTrue(hasColumn(db, "bodyTemp", "userId"));
        assertTrue(hasColumn(db, "ambiTemp", "userId"));
        assertTrue(hasColumn(db, "bmdt", "numBeats"));
        assertTrue(hasColumn(db, "events", "eventName"));
        assertTrue(hasColumn(db, "eventParams", "name"));
        assertTrue(hasColumn(db, "hospitalPatients", "tenantId"));
        assertTrue(hasColumn(db, "hospitalRecords", "spo2Manual"));
        assertTrue(hasColumn(db, "cloudSync", "lastSent"));
    }

    @Test
    public void freshInstallCreatesTheWholeSchema() {
        assertCurrentSchema(DatabaseHelper.getInstance(context).getReadableDatabase());
    }

    @Test
    public void versionOneDatabaseIsUpgradedToTheWholeSchema() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dorbedex10.db"), null);
        // Each string holds the table name and its value column; the shared columns are appended
        // below.
        for (String table : new String[]{"pedometer (steps INTEGER", "heartRate (rate INTEGER", "spo2 (spo2Percentage INTEGER",
                "humidity (humidity INTEGER", "ambiTemp (ambiTemp FLOAT", "bodyTemp (bodyTemp FLOAT"}) {
            old.execSQL("CREATE TABLE " + table + ", _id INTEGER PRIMARY KEY AUTOINCREMENT, insertTime LONG, ringId VARCHAR)");
        }
        old.execSQL("CREATE TABLE healthAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, insertTime LONG, alertName VARCHAR)");
        old.execSQL("CREATE TABLE cloudSync (_id INTEGER PRIMARY KEY AUTOINCREMENT, ringId VARCHAR, lastSent LONG)");
        old.execSQL("CREATE TABLE hospitalPatients (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR)");
        // user_version 1 makes the helper run every upgrade step from 1 on this file.
        old.setVersion(1);
        // Closed so that the helper opens the file itself.
        old.close();

        assertCurrentSchema(DatabaseHelper.getInstance(context).getReadableDatabase());
    }

    @Test
    public void failedUpgradeKeepsTheOldVersionSoItRunsAgain() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dorbedex10.db"), null);
        // A version-8 file with no tables, so the upgrade step after it has nothing to alter.
        old.setVersion(8);
        old.close();
        try {
            DatabaseHelper.getInstance(context).getReadableDatabase();
        } catch (SQLiteException expected) {
            // step 9 alters the ambiTemp table, which this database lacks
        }
        // Opened again on its own to read user_version after the failed upgrade; 8 means the step
        // was not recorded as done.
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dorbedex10.db"), null);
        assertEquals(8, old.getVersion());
        old.close();
    }
}
