/*
 * Keeps one process-wide writer for the heartRate table and inserts HeartRate records as rows. The
 * first getInstance call builds the store with its context and opens a writable database that
 * stays open for later posts; later calls reuse it and ignore their context. Both methods are
 * synchronized, so creation and inserts from several threads run one at a time.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.msg.entities.HeartRate;

public class HeartRateStore {

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private static HeartRateStore heartRateStore;
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_TIME = "insertTime";
    private static final String COL_RATE = "rate";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_USER_ID = "userId";
    private static final String COL_BEATS_MISSED = "beatsMissed";
    private static final String COL_VARIANCE = "variance";

    public static final String TAG = "OMNYTRAQ..HeartRateStore";

    private HeartRateStore(Context context) {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    public static synchronized HeartRateStore getInstance(Context context){
        if (null == heartRateStore){
            heartRateStore = new HeartRateStore(context);
        }
        return heartRateStore;
    }

    /**
     * Writes the record's time, rate, ring id, user id, missed beats and variance as one row.
     */
    public synchronized void post(HeartRate heartRate){
        ContentValues values = new ContentValues(6);
        values.put(COL_TIME, heartRate.getTime());
        values.put(COL_RATE, heartRate.getHeartRate());
        values.put(COL_RING_ID, heartRate.getRingId());
        values.put(COL_USER_ID, heartRate.getUserId());
        values.put(COL_BEATS_MISSED, heartRate.getBeatsMissed());
        values.put(COL_VARIANCE, heartRate.getVariance());
        db.insert(TABLE_HEART_RATE, null, values);
    }
}
