/*
 * Prunes the cloudSync table, deleting rows whose lastSent time is more than thirty days old,
 * through a lazily obtained shared DatabaseHelper.
 */
package com.dorbedex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorbedex.app.omnytraq.DatabaseHelper;

public class DatabaseUtil {
	
	private static DatabaseHelper dbHelper;
	private static SQLiteDatabase db;
	public static final String TAG = "OMNYTRAQ.DatabaseUtil";

	/**
	 * Synchronized because the helper and database fields are static and shared; any failure is
	 * logged and swallowed, so callers get no signal.
	 */
	public static synchronized void deleteLastSentTime(Context context) {
		try {
			if(dbHelper == null) {
				dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
			}
			// Closed in finally, which ends only this call's use of the shared helper's connection.
			db = dbHelper.getReadableDatabase();
			long currentTime = System.currentTimeMillis();
			// DAY_IN_MILLIS is a long, so 30 days is 2,592,000,000 ms without int overflow.
			long thirtyDaysBack = currentTime - DateUtils.DAY_IN_MILLIS * 30;
			String[] args = new String[]{String.valueOf(thirtyDaysBack)};
			int deletedCount = db.delete("cloudSync", "lastSent < ?", args);
			Log.d(TAG, "Delete result: " + deletedCount);
		} catch (Exception e) {
			Log.w(TAG, "Exception deleting from DB: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if(db != null) db.close();
		}
	}
}
