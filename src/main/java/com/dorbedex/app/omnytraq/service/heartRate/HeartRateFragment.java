/*
 * Shows the latest heart rate on a dial screen, stores each new reading in the local heartRate
 * table and raises alert events for large jumps or out-of-range values. A host pushes readings
 * through setValue together with the ring's firmware time. Each reading is kept in mHR, compared
 * against mPreviousHR, written to the database with the ring id and the saved user's id, and then
 * shown as text. mPreviousHR is moved forward only by saveAnimatedValues, either at once or
 * through an AnimationManager. On start the text shows the newest stored rate, or the saved rate
 * after a restore, and a tap on the panel or the text opens the charts screen.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorbedex.app.omnytraq.AnimationManager;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.HealthAlertUtil;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.Severity;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.Event;
import com.dorbedex.app.omnytraq.msg.entities.EventParam;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeartRateFragment extends Fragment implements View.OnClickListener, AnimationManager.Animated {

    private static final String TAG = "HeartRateFragment";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_TIME = "insertTime";
    private static final String COL_RATE = "rate";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_USER_ID = "userId";

    private ImageView mHeart;
    private ImageView compassBk;
    private View mClickablePanel;
    private TextView mHRText;

    private TextView mFirmwareTime;
    private ImageView mICHeart;

    private boolean flip = false;

    private boolean hrAnim = true;

    private User sharedcurrentuser;
    private SessionManager manager;
    private String ringId;

    /**
     * mPreviousHR starts at 60, so readings are judged for a surge or drop against 60 until
     * saveAnimatedValues first replaces it.
     */
    private int mHR, mPreviousHR = 60, previousBM, previousVariance;
    /**
     * Firmware time of the latest reading; it is stored with the row and used as the time of any
     * event raised for that reading.
     */
    private long mFirmwareTimeVal;

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }

    public String getRingId() {
        return ringId;
    }

    private HealthAlertUtil healthAlertUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.heartrate_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeart = (ImageView) view.findViewById(R.id.needle);
        mICHeart = (ImageView) view.findViewById(R.id.ic_heart);
        compassBk = (ImageView) view.findViewById(R.id.compass_bk);
        mClickablePanel = view.findViewById(R.id.clickable_panel);
        mClickablePanel.setOnClickListener(this);
        mHRText = (TextView) view.findViewById(R.id.hr_text);
        mHRText.setOnClickListener(this);
        // Pulses the heart icon between normal size and 1.2 times, 700 ms per direction, reversing
        // without end; it starts on the first reading and is cancelled by reset.
        scaleDown = ObjectAnimator.ofPropertyValuesHolder(mICHeart,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));
        scaleDown.setDuration(700);
        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);

        // getLastHeartRate fetches its own DatabaseHelper, so this works even though dbHelper is
        // only assigned further down.
        mHRText.setText(getString(R.string.heart_rate_data, String.format("%d", getLastHeartRate())));

        mFirmwareTime = (TextView) view.findViewById(R.id.hr_fw_Time);

        dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());

        hrAnim = false;

        manager = new SessionManager();

        healthAlertUtil = HealthAlertUtil.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Builds a single alarm event with a count of one, a random id and the cleared flag off,
     * stamped with the current reading's firmware time as both first and last occurrence, and
     * hands it to HealthAlertUtil. Two parameters go with it: "time", the printable form of that
     * time, and "val", the rate as text.
     */
    private void createEvent(int rate, String ringId, String eventType, String eventMsg, Severity severity) {
        long mFirmwareTimeVal = this.mFirmwareTimeVal;

        Event event = new Event();
        event.setEventName(eventType);
        event.setDescription(eventMsg);
        event.setSeverity(severity);
        event.setFirstEventTime(mFirmwareTimeVal);
        event.setLastEventTime(mFirmwareTimeVal);
        event.setRingId(ringId);
        event.setCleared(false);
        event.setCount(1);
        event.setId(UUID.randomUUID());
        event.setAlarm(true);

        List<EventParam> eventParams = new ArrayList<>();
        EventParam timeParam = new EventParam();
        timeParam.setName("time");
        timeParam.setValue(TimeUtil.getInstance().getPrintableTime(mFirmwareTimeVal));
        eventParams.add(timeParam);

        EventParam valParam = new EventParam();
        valParam.setName("val");
        valParam.setValue(String.valueOf(rate));
        eventParams.add(valParam);

        event.setEventParams(eventParams);

        healthAlertUtil.pushEvent(event);
    }


    public void setFirmwareTime(long time) {
        Log.d(TAG, "setFirmwareTime: ");
        mFirmwareTime.setText(getPrintableTime(time));
    }

    public void setFirmwareTextColor(boolean boo) {
        if (boo) {
            mFirmwareTime.setTextColor(Color.GREEN);
        } else {
            mFirmwareTime.setTextColor(Color.RED);
        }
    }

    /**
     * Builds a two-digit day, the short month name, an apostrophe with a two-digit year, a comma,
     * then 24-hour time with seconds, using the default locale and time zone.
     */
    private String getPrintableTime(long time) {
        return new SimpleDateFormat("dd").format(time) + " " + new SimpleDateFormat("MMM").format(time) + " \'" +
                new SimpleDateFormat("yy").format(time) + ", " + new SimpleDateFormat("HH:mm:ss").format(time);
    }

    /**
     * Takes the first element of the array as the rate, so the array must hold at least one value.
     * Unlike the int overload below, it checks for a surge or drop before storing and showing the
     * reading.
     */
    public void setValue(AnimationManager a, int[] hr, long time) {
        mHR = hr[0];
        mFirmwareTimeVal = time;
        if (!scaleDown.isStarted()) {
            scaleDown.start();
        }
        // Compares with the previous value before saveAnimatedValues replaces it.
        createEventIfHRValueGreaterThan50pc();
        // With an AnimationManager that animates, the fragment is handed over to it; otherwise
        // mPreviousHR takes the new rate at once, so the next reading is compared with this one.
        if (a != null && a.useAnimation()) {
            a.prepareAnimated(this);
        } else {
            saveAnimatedValues();
        }

        updateTextWidgets();
    }


    private void recalculateHRValue() {
        float previousValue = mPreviousHR;
        float newValue = mHR;

        if (newValue >= (previousValue * 1.5)) {
            mHR = (int) Math.ceil(mPreviousHR * 1.05);
        }
    }

    /**
     * Raises an INFO event when the rate rises to at least 1.5 times the previous one, or falls to
     * at most two thirds of it; equal rates raise nothing. Example: previous 60 and new 90 give 90
     * >= 90 and (90/60)*100 - 100 = 50.0, so "HR surged 50.0%"; previous 90 and new 60 give 90 >=
     * 90 and 100 - (60/90)*100, about 33.3, so a drop. The percentage is a float and is printed
     * unrounded.
     */
    private void createEventIfHRValueGreaterThan50pc() {
        float previousValue = mPreviousHR;
        float newValue = mHR;

        if (newValue >= (previousValue * 1.5)) {
            float diff = ((newValue / previousValue) * 100) - 100;

            String eventMsg = "HR surged " + diff + "%";
            Severity severity = Severity.INFO;
            String eventType = "HR surge";
            createEvent(mHR, ringId, eventType, eventMsg, severity);

        } else if (previousValue >= (newValue * 1.5)) {
            float diff = 100 - ((newValue / previousValue) * 100);

            String eventMsg = "HR dropped " + diff + "%";
            Severity severity = Severity.INFO;
            String eventType = "HR drop";
            createEvent(mHR, ringId, eventType, eventMsg, severity);
        }
    }

    public ObjectAnimator scaleDown;

    /**
     * Same path as the array overload, except that no surge or drop event is checked before the
     * reading is stored.
     */
    public void setValue(AnimationManager a, int hr, long time) {
        mHR = hr;
        mFirmwareTimeVal = time;
        if (!scaleDown.isStarted()) {
            scaleDown.start();
        }
        if (a != null && a.useAnimation()) {
            a.prepareAnimated(this);
        } else {
            saveAnimatedValues();
        }
        updateTextWidgets();
    }

    /**
     * Reads the user saved as JSON under "current_user" in the "USER_DETAILS" preferences and
     * parses it with Gson; returns null when the key is absent.
     */
    private User fetchUserDetailsLocally() {
        SharedPreferences userDetails = getActivity().getApplicationContext().getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE);
        if (userDetails.contains("current_user")) {
            String valString = userDetails.getString("current_user", "");
            Gson gson = new Gson();
            User currentUser = gson.fromJson(valString, User.class);
            return currentUser;
        }
        return null;
    }

    /**
     * Inserts the current reading as a row, raises a warning event for a rate of 120 or more or 45
     * or less, then updates the text. All steps sit in one try, so an exception in any step skips
     * the steps after it and is only printed; for example, when no user is saved, the user's id
     * cannot be read and nothing is stored or shown.
     */
    private void updateTextWidgets() {

        try {

            sharedcurrentuser = fetchUserDetailsLocally();

            db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues(4);
            Log.d(TAG, "Ring ID in HR Frag: " + getRingId());
            values.put(COL_TIME, mFirmwareTimeVal);
            values.put(COL_RATE, mHR);
            values.put(COL_RING_ID, getRingId());
            values.put(COL_USER_ID, sharedcurrentuser.getId().toString());
            db.insert(TABLE_HEART_RATE, null, values);

            // Closes the database after each insert; the next call opens it again through the
            // helper.
            db.close();

            // Example: 130 gives "Heart Rate too high", 40 gives "Heart Rate too low", and 46 to
            // 119 raise nothing; the event is MINOR and carries the rate as its value.
            if (mHR >= 120 || mHR <= 45) {
                String um = null;
                if (mHR >= 120) {
                    um = "Heart Rate too high";
                } else if (mHR <= 45) {
                    um = "Heart Rate too low";
                }
                createEvent(mHR, ringId, "Heart Rate Warning", um, Severity.MINOR);
            }

            setText(mHR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the rate only when it lies strictly between 40 and 220, so 40 or 220 shows "--".
     * Nothing happens when the fragment is not attached, since getString needs an attached
     * activity.
     */
    public void setText(int hr) {
        if (isAdded()) {
            if (hr < 220 && hr > 40) {
                mHRText.setText(getString(R.string.heart_rate_data, String.format("%d", hr)));
            } else {
                mHRText.setText(getString(R.string.heart_rate_data, "--"));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "s" is set only by onSaveInstanceState, so it tells a restore apart from a first start;
        // a missing "bpm" falls back to 60.
        if (savedInstanceState != null && savedInstanceState.getBoolean("s", false)) {
            mICHeart.setVisibility(View.VISIBLE);
            mHR = savedInstanceState.getInt("bpm", 60);
            // The saved rate is shown again; it is no new reading, so nothing is stored or raised.
            saveAnimatedValues();
            setText(mHR);
        } else {
            reset();
        }
    }

    @Override
    public void onClick(View v) {
        // The extra tells ChartsActivity it was opened from the heart rate screen.
        Intent i = new Intent(getActivity().getApplicationContext(), ChartsActivity.class);
        i.putExtra("parentFragment", "heartRate");
        startActivity(i);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("s", true);
        outState.putInt("bpm", mHR);
    }

    /**
     * Shows the newest stored rate, or "--" when it is out of range, takes it as the current rate,
     * and stops the heart pulse so it restarts with the next reading; mPreviousHR is left as it
     * was.
     */
    public void reset() {

        int lastHeartRate = getLastHeartRate();
        if (lastHeartRate < 220 && lastHeartRate > 40) {
            mHRText.setText(getString(R.string.heart_rate_data, String.format("%d", lastHeartRate)));
        } else {
            mHRText.setText(getString(R.string.heart_rate_data, "--"));
        }

        mHR = lastHeartRate;

        hrAnim = false;

        if (scaleDown.isStarted())
            scaleDown.cancel();
    }

    /**
     * True while the current rate has not yet been saved as the previous one through
     * saveAnimatedValues.
     */
    @Override
    public boolean hasAnimatedValuesChanged() {
        return mPreviousHR != mHR;
    }

    /**
     * Left empty, so this fragment adds no animated properties to the list.
     */
    @Override
    public void prepareAnimatedValues(List<PropertyValuesHolder> list) {
    }

    @Override
    public void showFirstAnimatedValues() {
    }

    @Override
    public void saveAnimatedValues() {
        mPreviousHR = mHR;
    }

    /**
     * Rotates the needle by the animator's "compass.angle" value when the animator carries that
     * property; the cast expects a Float.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        Object animatedValue = valueAnimator.getAnimatedValue("compass.angle");
        if (animatedValue != null) {
            mHeart.setRotation((Float) animatedValue);
        }
    }

    /**
     * Hides or shows the needle, text and heart icon together and removes or restores the panel's
     * click listener; INVISIBLE keeps their space in the layout.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            mHeart.setVisibility(View.VISIBLE);
            mHRText.setVisibility(View.VISIBLE);
            mICHeart.setVisibility(View.VISIBLE);
            mClickablePanel.setOnClickListener(this);
        } else {
            mHeart.setVisibility(View.INVISIBLE);
            mHRText.setVisibility(View.INVISIBLE);
            mICHeart.setVisibility(View.INVISIBLE);
            mClickablePanel.setOnClickListener(null);
        }
    }

    /**
     * Returns the rate of the newest row by insertTime, across all rings and users since the query
     * has no filter, or 73 when the table is empty or the query fails. The finally block closes
     * the database in every case.
     */
    private int getLastHeartRate() {
        int count = 73;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            String query = "SELECT " + COL_RATE + " FROM " + TABLE_HEART_RATE + " ORDER BY " + COL_TIME + " DESC LIMIT 1";
            Log.i(TAG, "Query: " + query);
            Cursor cursor = db.rawQuery(query, null);
            // On an empty result moveToFirst returns false and getCount is 0, so the default
            // stays.
            cursor.moveToFirst();
            Log.d(TAG, "getLastHeartRate: " + cursor.getColumnNames());
            if (cursor.getCount() > 0) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            count = 73;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count;
    }


}
