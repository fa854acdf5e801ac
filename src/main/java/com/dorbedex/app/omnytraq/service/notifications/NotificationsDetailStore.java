/*
 * Maps a NotificationsDetail to the notificationsDetail table through a DatabaseHelper created for
 * each store. Only post writes: it opens a writable database, copies the id and the nine sms,
 * email and phone values into ContentValues keyed by the column constants, inserts one row and
 * closes the database. get returns a new NotificationsDetail whatever the params, put returns its
 * argument and delete returns null, and none of these three touches the database.
 */
package com.dorbedex.app.omnytraq.service.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.msg.entities.NotificationsDetail;

import java.util.Map;

public class NotificationsDetailStore {
	private static final String NOTIFICATIONS_DETAIL_TABLE = "notificationsDetail";
	
	private static final String ID = "id";
	
	private static final String SMS1 = "sms1";
	
	private static final String SMS2 = "sms2";
	
	private static final String SMS3 = "sms3";
	
	private static final String EMAIL1 = "email1";
	
	private static final String EMAIL2 = "email2";
	
	private static final String EMAIL3 = "email3";
	
	private static final String PHONE1 = "phone1";
	
	private static final String PHONE2 = "phone2";
	
	private static final String PHONE3 = "phone3";
	
	/**
	 * Reassigned on every post and closed before post returns, so no open handle is held between
	 * calls.
	 */
	private SQLiteDatabase db;
	
	private DatabaseHelper dbHelper;
	
	NotificationsDetailStore(Context context) {
		this.dbHelper = new DatabaseHelper(context);
	}

	public NotificationsDetail get(Map<String, String> params) {
		NotificationsDetail notificationsDetail = new NotificationsDetail();
		return notificationsDetail;
	}

	public NotificationsDetail post(NotificationsDetail notificationsDetail) {
		db = dbHelper.getWritableDatabase();
    	
    	// The constructor argument is only an initial capacity hint; ten values are put.
    	ContentValues values = new ContentValues(11);
    	values.put(ID, notificationsDetail.getId());
    	values.put(SMS1, notificationsDetail.getSms1());
    	values.put(SMS2, notificationsDetail.getSms2());
    	values.put(SMS3, notificationsDetail.getSms3());
    	values.put(EMAIL1, notificationsDetail.getEmail1());
    	values.put(EMAIL2, notificationsDetail.getEmail2());
    	values.put(EMAIL3, notificationsDetail.getEmail3());
    	values.put(PHONE1, notificationsDetail.getPhone1());
    	values.put(PHONE2, notificationsDetail.getPhone2());
    	values.put(PHONE3, notificationsDetail.getPhone3());
    	
    	// SQLiteDatabase.insert signals a failed insert by returning -1. That result is not
    	// checked here, so the caller gets its own object back either way.
    	db.insert(NOTIFICATIONS_DETAIL_TABLE, null, values);
    	db.close();
		return notificationsDetail;
	}

	public NotificationsDetail put(NotificationsDetail notificationsDetail) {
		
		return notificationsDetail;
	}

	public NotificationsDetail delete(String notificationsDetailId) {
		
		return null;
	}

}
