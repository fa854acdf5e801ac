/*
 * Stores ring health events in a local SQLite database, merges repeats of the same event, and
 * emails an alert when a repeat count reaches a multiple of five. pushEvent is the entry point. It
 * drops stale events and looks for a matching event first seen within the past hour. On a match it
 * raises that row's count, severity and parameter values; otherwise it inserts a new event row
 * plus one row per parameter. Readers return events from the last two days, filtered by the alarm
 * flag, with their parameters attached. Every database method opens its own connection into the
 * shared db field and closes it before returning.
 */
package com.dorbedex.app.omnytraq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorbedex.app.omnytraq.msg.entities.Email;
import com.dorbedex.app.omnytraq.msg.entities.Event;
import com.dorbedex.app.omnytraq.msg.entities.EventParam;
import com.dorbedex.app.omnytraq.msg.entities.TextMessage;
import com.dorbedex.app.omnytraq.service.comms.EmailClient;
import com.dorbedex.app.omnytraq.service.comms.SmsClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HealthAlertUtil {
    public static final String TAG = "OMNYTRAQ.HealthAlertUtil";

    /**
     * Queries use these table and column names, but the reads below take columns by position, so
     * they also depend on the table's column order.
     */
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_EVENT_PARAM = "eventParams";
    private static final String ID = "id";
    private static final String EVENT_NAME = "eventName";
    private static final String RING_ID = "ringId";
    private static final String SEVERITY = "severity";
    private static final String ALARM = "alarm";
    private static final String COUNT = "count";
    private static final String DESCRIPTION = "description";
    private static final String FIRST_EVENT_TIME = "firstEventTime";
    private static final String LAST_EVENT_TIME = "lastEventTime";
    private static final String CLEARED = "cleared";
    private static final String COL_NAME = "name";
    private static final String COL_VALUE = "value";

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static HealthAlertUtil healthAlertUtil;

    private EmailClient emailClient;
    private SmsClient smsClient;

    /**
     * Each database method reassigns this field and closes it at the end. All of those methods
     * synchronize on this instance, so one caller cannot swap the connection while another is
     * using it.
     */
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private Context context;

    // Private constructor for singleton
    private HealthAlertUtil(Context context) {
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.smsClient = new SmsClient();
        this.emailClient = new EmailClient();
    }

    // To get singleton instance of this class
    public static synchronized HealthAlertUtil getInstance(Context context) {
        if ( healthAlertUtil == null ) {
            healthAlertUtil = new HealthAlertUtil(context);
        }
        return healthAlertUtil;
    }

    /**
     * Events merge when ring id, event name and description all match. On a merge, the incoming id
     * and count are discarded, and the stored row keeps its id and first time while taking the new
     * last time and parameter values.
     */
    public void pushEvent(Event event) {
        long now = System.currentTimeMillis();

        // Do not generate events older than 3 days
        long threeDaysInMillis = DateUtils.DAY_IN_MILLIS * 3;
        // An event whose last time is more than 72 hours before now returns here, before any read
        // or write.
        if ( event.getLastEventTime() < now - threeDaysInMillis ) {
            return;
        }

        Event oldEvent = getEvents(event.getRingId(), event.getEventName(), event.getDescription());
        if ( oldEvent != null ) {
            Log.d(TAG, "There is an existing event of the same kind generated in the last 1 hour: " + oldEvent.getCount());
            oldEvent.setLastEventTime(event.getLastEventTime());
            // Example: a stored count of 3 becomes 4, passes the greater-than-3 test and turns
            // MAJOR. A count of 4 becomes 5, is set MAJOR then CRITICAL, and triggers a
            // notification. A count of 5 becomes 6 and goes back to MAJOR, because only multiples
            // of five reach CRITICAL.
            oldEvent.setCount(oldEvent.getCount() + 1);
            if ( oldEvent.getCount() > 3) {
                oldEvent.setSeverity(Severity.MAJOR);
            }
            if ( oldEvent.getCount() != 0 && oldEvent.getCount() % 5 == 0 ) {
                oldEvent.setSeverity(Severity.CRITICAL);
                Log.d(TAG, "Event with severity: "+oldEvent.getSeverity().name());
                sendNotifications(oldEvent);
            }
            // The parameters are swapped in memory first, so updateEventParams writes the new
            // values against the stored event's id.
            oldEvent.setEventParams(event.getEventParams());
            // Only severity, count and last time are written here. Name, description, first time,
            // alarm and cleared keep their stored values.
            updateEvent(oldEvent);
            updateEventParams(oldEvent);
        }
        else {
            Log.d(TAG, "Saving new event to database: " + event.getDescription());
            // A new event is inserted with whatever id, count and severity the caller set, and
            // later repeats count up from that stored count.
            saveEvent(event);
            saveEventParams(event);
        }
    }

    /**
     * The id is stored as the UUID's string form, which the readers parse back with
     * UUID.fromString. Severity is stored by its enum name, which the readers turn back with
     * Severity.valueOf.
     */
    public synchronized void saveEvent(Event event) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues(10);
        values.put(ID, event.getId().toString());
        values.put(EVENT_NAME, event.getEventName());
        values.put(RING_ID, event.getRingId());
        values.put(SEVERITY, event.getSeverity().name());
        values.put(ALARM, event.getAlarm());
        values.put(COUNT, event.getCount());
        values.put(DESCRIPTION, event.getDescription());
        values.put(FIRST_EVENT_TIME, event.getFirstEventTime());
        values.put(LAST_EVENT_TIME, event.getLastEventTime());
        values.put(CLEARED, event.getCleared());
        synchronized (this) {
            db.insert(TABLE_EVENTS, null, values);
        }
        db.close();
    }

    public synchronized void updateEvent(Event event) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues(3);
        values.put(SEVERITY, event.getSeverity().name());
        values.put(COUNT, event.getCount());
        values.put(LAST_EVENT_TIME, event.getLastEventTime());
        // Rows are matched on the id string, so it must equal the string saveEvent wrote.
        String[] selectionArgs = { event.getId().toString() };
        synchronized (this) {
            db.update(TABLE_EVENTS, values, "id= ?", selectionArgs);
        }
        db.close();
    }

    /**
     * Each parameter becomes its own eventParams row, linked to the event by the id string. An
     * empty list opens and closes the database without writing anything.
     */
    public synchronized void saveEventParams(Event event) {
        List<EventParam> params = event.getEventParams();
        db = dbHelper.getWritableDatabase();
        for (EventParam param : params) {
            ContentValues values = new ContentValues(3);
            values.put(ID, event.getId().toString());
            values.put(COL_NAME, param.getName());
            values.put(COL_VALUE, param.getValue());
            synchronized (this) {
                db.insert(TABLE_EVENT_PARAM, null, values);
            }
        }
        db.close();
    }

    /**
     * Each value is updated by event id and parameter name. A name with no stored row matches
     * nothing and is not inserted; the logged row count is then 0.
     */
    public void updateEventParams(Event event) {
        synchronized (this) {
            List<EventParam> params = event.getEventParams();
            db = dbHelper.getWritableDatabase();
            for (EventParam param : params) {
                ContentValues values = new ContentValues(1);
                values.put(COL_VALUE, param.getValue());
                String[] selectionArgs = { event.getId().toString(), param.getName() };
                int result = db.update(TABLE_EVENT_PARAM, values, "id= ? AND name= ?", selectionArgs);
                Log.d(TAG, "result param: >> rows:: " + result);
            }
            synchronized (this) {
                db.close();
            }
        }
    }


    private void sendNotifications(Event event) {
        if ( event.getSeverity() == Severity.CRITICAL ) {
            // Connection state changes do not trigger notifications
            if(event.getEventName().contains("Connected") || event.getEventName().contains("Disconnected")) {
                return;
            }
            sendEmail(event);
        }
    }

    private void sendEmail(Event event) {
        // If the address is unset or empty, a toast is shown on the stored context and nothing is
        // sent.
        String email = Settings.getEmailId();
        if ( email == null || email.isEmpty() ) {
            Toast.makeText(context, "Enter emailId in Settings", Toast.LENGTH_LONG).show();
            return;
        }


        // The body shows the first event time, so a repeat's alert reports when the series began,
        // not the latest occurrence.
        String mailMsg = "OMNYTRAQ ALERT - " + event.getSeverity().name() + ".\n" + event.getDescription() + ".\n" +
                "Open Omnytraq App for more details.\n" + "Time of event: " + getPrintableTime(event.getFirstEventTime());

        // Any exception from building or sending the email is shown as a long toast with its
        // message and goes no further up to pushEvent.
        try {
            Log.d(TAG, "Sending email to: " + email);
            Email emailObj = new Email(email, "Omnytraq ALERT", mailMsg);
            emailClient.sendEmail(context, emailObj);
        }
        catch (Exception e) {
            Toast.makeText(context, "Could not send Email!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Builds a text alert from the phone number in Settings and sends it through smsClient,
     * reporting progress, success or failure with toasts. An unset or empty number stops before
     * anything is sent.
     */
    private void sendText(Event event) {
        String phoneNumber = Settings.getPhoneNumber();
        Log.d(TAG, "Send text notification");

        if ( phoneNumber == null || phoneNumber.isEmpty() ) {
            Toast.makeText(context, "Enter phone number in Settings", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, "Sending Text/SMS" + phoneNumber + " ...", Toast.LENGTH_SHORT).show();
        String smsMsg = "OMNYTRAQ ALERT - " + event.getSeverity().name() +
                "caches/transforms-1/files-1.1/play-services-cast-framework-11.6.0.aar/2f36ed991ba8f515ef389ec8afbcc528/res\n" +
                event.getDescription() + ".\n" + "Open Omnytraq App for more details.\n" + "Time of event: "
                + getPrintableTime(event.getFirstEventTime());

        try {
            TextMessage textMsg = new TextMessage(phoneNumber, smsMsg);
            smsClient.sendSMS(context, textMsg);
            Toast.makeText(context, "Text/SMS Sent!", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            Toast.makeText(context, "Text/SMS failed, please try again later!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs one parameter query per event. If the event read fails, the null from getAllEvents
     * becomes an empty list, so callers can sort and loop without a null check.
     */
    public List<Event> getEvents(boolean alarm) {
        List<Event> eventList = getAllEvents(alarm);
        if (eventList != null) {
            Log.i(TAG, "events size: " + eventList.size());
            for(Event event : eventList) {
                event.setEventParams(getEventParams(event));
            }
            return eventList;
        }
        return new ArrayList<>();
    }

    /**
     * Reads name and value from positions 1 and 2 of each row. Returns an empty list when no rows
     * match, and null on any exception, which leaves that event's parameters null.
     */
    private synchronized List<EventParam> getEventParams(Event event) {
        List<EventParam> params = null;
        try {
            db = dbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_EVENT_PARAM + " WHERE " +
                    ID + " = '" + event.getId().toString() + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() == 0) {
                Log.i(TAG, "params count 0 for event: " + event.getEventName());
            }
            params = new ArrayList<>();
            // The cursor starts before the first row, so one moveToNext per pass, counted up to
            // getCount, visits each row once.
            for (int i = 0; i != cursor.getCount(); i++) {
                EventParam param = new EventParam();
                cursor.moveToNext();
                param.setName(cursor.getString(1));
                param.setValue(cursor.getString(2));
                params.add(param);
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.w(TAG, "Exception fetching event params from DB: " + e.getMessage());
            return null;
        }
        finally {
            db.close();
        }
        return params;
    }

    /**
     * Returns events whose last time is within the past 48 hours and whose alarm column equals 1
     * or 0 to match the flag, in ascending order of last time. Returns null on any exception,
     * including a malformed id or an unknown severity name.
     */
    public synchronized ArrayList<Event> getAllEvents(boolean alarm) {
        ArrayList<Event> events = null;
        try {
            db = dbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_EVENTS + " WHERE " +
                    LAST_EVENT_TIME + " > " + (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 2) +
                    " AND " + ALARM + " = " + (alarm ? 1 : 0) + " ORDER BY " + LAST_EVENT_TIME;
            Cursor cursor = db.rawQuery(selectQuery, null);
            Log.i(TAG, "Events count: " + cursor.getCount());

            events = new ArrayList<>();
            for (int i = 0; i != cursor.getCount(); i++) {
                Event event = new Event();
                cursor.moveToNext();
                // Positions 1 to 10 are read in the same order saveEvent writes the columns;
                // position 0 is not read.
                event.setId(UUID.fromString(cursor.getString(1)));
                event.setEventName(cursor.getString(2));
                event.setRingId(cursor.getString(3));
                event.setSeverity(Severity.valueOf(cursor.getString(4)));
                event.setAlarm((cursor.getInt(5) != 0));
                event.setCount(cursor.getInt(6));
                event.setDescription(cursor.getString(7));
                event.setFirstEventTime(cursor.getLong(8));
                event.setLastEventTime(cursor.getLong(9));
                event.setCleared((cursor.getInt(10) != 0));
                events.add(event);
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.w(TAG, "Exception fetching events from DB: " + e.getMessage());
            return null;
        }
        finally {
            db.close();
        }
        return events;
    }

    /**
     * Finds the oldest matching event first seen within the last hour, or returns null when
     * nothing matches or the read fails.
     */
    public synchronized Event getEvents(String ringId, String eventName, String description) {
        Event oldEvent = null;
        try {
            db = dbHelper.getReadableDatabase();
            // A match needs the same ring id, name and description, bound as query arguments, and
            // a first time within the past hour. Once a series began more than an hour ago it is
            // no longer matched, so pushEvent starts a new row even if the event recurs.
            String selectQuery = "SELECT * FROM " + TABLE_EVENTS + " WHERE " + FIRST_EVENT_TIME + " > " + (System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS) +
                    " AND " + RING_ID + " = ? AND " + EVENT_NAME + " = ? AND " + DESCRIPTION + " = ? ORDER BY " + LAST_EVENT_TIME + " LIMIT 1";
            Cursor cursor = db.rawQuery(selectQuery, new String[] { ringId, eventName, description });
            Log.d(TAG, "Existing Events count: " + cursor.getCount());
            if ( cursor.getCount() > 0 ) {
                oldEvent = new Event();
                cursor.moveToNext();
                oldEvent.setId(UUID.fromString(cursor.getString(1)));
                oldEvent.setEventName(cursor.getString(2));
                oldEvent.setRingId(cursor.getString(3));
                oldEvent.setSeverity(Severity.valueOf(cursor.getString(4)));
                oldEvent.setAlarm((cursor.getInt(5) != 0));
                oldEvent.setCount(cursor.getInt(6));
                oldEvent.setDescription(cursor.getString(7));
                oldEvent.setFirstEventTime(cursor.getLong(8));
                oldEvent.setLastEventTime(cursor.getLong(9));
                oldEvent.setCleared((cursor.getInt(10) != 0));
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.w(TAG, "Exception fetching events from DB: " + e.getMessage());
            return null;
        }
        finally {
            db.close();
        }
        return oldEvent;
    }

    /**
     * Formats with four patterns in the default locale and time zone. The result is a two-digit
     * day, a short month name, an apostrophe with a two-digit year, then the time on a 24-hour
     * clock.
     */
    private String getPrintableTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String day  = sdf.format(timestamp);

        sdf = new SimpleDateFormat("MMM");
        String month = sdf.format(timestamp);

        sdf = new SimpleDateFormat("yy");
        String year = sdf.format(timestamp);

        sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(timestamp);
        return day + " " + month + " \'" + year + ", " + time;
    }


}
