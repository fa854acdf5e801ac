/*
 * Shows today's step count for a ring, stores each incoming reading in local SQLite, and opens the
 * charts screen when its views are tapped. A host calls setValue with a reading; the reading is
 * clamped, optionally animated through an AnimationManager, written to the pedometer table, and
 * then the total is refreshed. printSteps either asks the cloud for the sum since local midnight,
 * with the answer arriving later in onResponse or onErrorResponse, or sums the local rows.
 * setTemperature separately writes ambient and body temperature rows. Integer.MAX_VALUE is passed
 * around as the "no value" marker that setText renders as "--".
 */
package com.dorbedex.app.omnytraq.service.pedometer;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorbedex.app.omnytraq.AnimationManager;
import com.dorbedex.app.omnytraq.CloudDispatcher;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.Settings;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedometerFragment extends Fragment
		implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener, AnimationManager.Animated, Response.Listener<JSONArray>, Response.ErrorListener {
	private static final String COL_TIME = "insertTime";
	private static final String COL_STEPS = "steps";
	private static final String COL_RING_ID = "ringId";
	private static final String COL_USER_ID = "userId";
	private static final String TABLE_PEDOMETER = "pedometer";
	private static final String TAG = "PedometerFragment";

	/**
	 * Readings are clamped to this symmetric range by getBoundedValue; the length is the span from
	 * -127 to 127.
	 */
	private static final int mMaxValue = 127;
	private static final int mMinValue = -127;
	private static final float mValueLength = 254f;

	/**
	 * Static, so one loaded base URL is shared by every instance; onCreateView reloads it each
	 * time a view is created.
	 */
	private static String cloudURL;

	private View mClickablePanel;
	private TextView mRawX;
	private TextView ambiTempText;
	private TextView ambiTempLabel;
	private TextView bodyTempText;
	private TextView bodyTempLabel;

	private float mAccelMaxWidth, mAccelMaxHeight;

	/**
	 * mX is the reading that gets stored as the step count; mPreviousX and mPreviousY hold the
	 * values an animation starts from.
	 */
	private int mX, mY, mZ;
	private int mPreviousX, mPreviousY;
	private ImageView mBubble;
	private long mFirmwareTime;
	private boolean mRangeInited;

	ImageView walkingMan;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private SessionManager manager;
	private String ringId;
	private User sharedcurrentuser ;

	private RequestQueue mQueue;

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}


	public String getRingId() {
		return this.ringId;
	}

	private Runnable runnable = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pedometer_fragment, null);
		try {
			// If reading the property fails, the stack trace is printed and cloudURL keeps
			// whatever value it already had.
			cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return view;
	}


	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mClickablePanel = view.findViewById(R.id.clickable_panel);
		mClickablePanel.setOnClickListener(this);
		mRawX = (TextView) view.findViewById(R.id.raw_x);

		ambiTempLabel = (TextView) view.findViewById(R.id.ambi_temp_label);
		ambiTempText = (TextView) view.findViewById(R.id.ambi_temp);

		bodyTempLabel = (TextView) view.findViewById(R.id.body_temp_label);
		bodyTempText = (TextView) view.findViewById(R.id.body_temp);
		displayTemperature(Settings.isTemperatureEnabled());

		mRawX.setOnClickListener(this);

		dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());

		walkingMan = (ImageView) view.findViewById(R.id.walkingMan) ;
		walkingMan.setOnClickListener(this);

		dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
		manager = new SessionManager();
		// Fills the step text as soon as the views exist, before any reading has arrived.
		printSteps();
	}

	/**
	 * Returns null when the "current_user" key is absent; otherwise the stored JSON is turned back
	 * into a User with Gson.
	 */
	private User fetchUserDetailsLocally() {
		User user = null;
		SharedPreferences userSPrefs = getActivity().getApplicationContext().getSharedPreferences("USER_DETAILS", 0);

		if(userSPrefs.contains("current_user"))
			user = new Gson().fromJson(userSPrefs.getString("current_user", ""), User.class);

		return user;
	}

	public void displayTemperature(boolean display) {
		if (false == display) {
			ambiTempLabel.setVisibility(View.INVISIBLE);
			ambiTempText.setVisibility(View.INVISIBLE);
			bodyTempLabel.setVisibility(View.INVISIBLE);
			bodyTempText.setVisibility(View.INVISIBLE);
		} else {
			ambiTempLabel.setVisibility(View.VISIBLE);
			ambiTempText.setVisibility(View.VISIBLE);
			bodyTempLabel.setVisibility(View.VISIBLE);
			bodyTempText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * cloudConnectionUp returns true after getting the CloudDispatcher instance, so this takes the
	 * cloud branch and the text is updated asynchronously by the Volley callbacks.
	 */
	private void printSteps() {
		if (cloudConnectionUp()) {
			Log.i(TAG, "Getting steps from cloud...");

			long millis =  getMillisSinceMidnight();
			// Subtracting the time since midnight from now gives the start of the local day, so
			// the query covers today up to this moment.
			getTotalStepsFromCloud(  System.currentTimeMillis() - millis , System.currentTimeMillis());
		} else {

			int steps = getTodaysPedometerValue();
			Log.i(TAG, "Steps from local DB: " + steps);
			setText(steps);
		}
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The "s" flag written in onSaveInstanceState tells a real saved state apart from a fresh
		// start, which resets to zero instead.
		if ((savedInstanceState != null) && (savedInstanceState.getBoolean("s", false))) {
			mX = savedInstanceState.getInt("x", 0);
			mY = savedInstanceState.getInt("y", 0);
			mZ = savedInstanceState.getInt("z", 0);

			// The restored reading is shown again but not stored as a new row.
			saveAnimatedValues();
			setGauge(mX, mY);
			printSteps();
		} else {
			reset();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("s", true);
		outState.putInt("x", mX);
		outState.putInt("y", mY);
		outState.putInt("z", mZ);
	}


	/**
	 * Inserts one row for the current reading, then refreshes the displayed total. Any exception,
	 * including a missing stored user, is printed and the refresh is skipped.
	 */
	private void updateTextWidgets() {
		try{
			sharedcurrentuser = fetchUserDetailsLocally();

			db = dbHelper.getWritableDatabase();

			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues(4);
			values.put(COL_TIME, mFirmwareTime);
			values.put(COL_STEPS, mX);
			values.put(COL_RING_ID, getRingId());
			values.put(COL_USER_ID, sharedcurrentuser.getId().toString());

			db.insert(TABLE_PEDOMETER, null, values);

			db.close();
			printSteps();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * isAdded guards getString and the views when the fragment has been detached, which matters
	 * because Volley callbacks can arrive late.
	 */
	public void setText(int steps) {
		if (isAdded()) {
			if (Integer.MAX_VALUE == steps) {
				mRawX.setText("--");
			} else {
				mRawX.setText(getString(R.string.raw_x, String.format("%d", steps)));
			}
		}
	}


	public void setTemperature(float ambiTemp, float bodyTemp, long time) {
		if (isAdded() && Settings.isTemperatureEnabled()) {
			// Values outside these bounds are shown as "--"; both are formatted with two decimals
			// and a degree sign.
			if ((ambiTemp < -18.4) || (ambiTemp > 58.4)) {
				ambiTempText.setText("--");
			} else
				ambiTempText.setText(String.format("%.2f%cC", ambiTemp, (char) 0x00b0));

			if ((bodyTemp < 30.94) || (bodyTemp > 40.93)) {
				bodyTempText.setText("--");
			} else
				bodyTempText.setText(String.format("%.2f%cC", bodyTemp, (char) 0x00b0));
		}


		// The two inserts below run whether or not the text was shown, so rows are written even
		// when temperature display is disabled.
		db = dbHelper.getWritableDatabase();


		// Create a new map of values, where column names are the keys
		ContentValues values1 = new ContentValues(4);
		values1.put("ambiTemp", ambiTemp);
		values1.put(COL_TIME, time);
		values1.put("ringId", getRingId());
		values1.put("userId", manager.getPreferences(getActivity().getApplicationContext(), "userId"));

		db.insert("ambiTemp", null, values1);

		// Create a new map of values, where column names are the keys
		ContentValues values2 = new ContentValues(4);
		values2.put("bodyTemp", bodyTemp);
		values2.put(COL_TIME, time);
		values2.put("ringId", getRingId());
		values2.put("userId", manager.getPreferences(getActivity().getApplicationContext(), "userId"));

		db.insert("bodyTemp", null, values2);

		db.close();
	}

	/**
	 * Clamps x, y and z, records the timestamp, then either hands this object to the
	 * AnimationManager or saves the values and sets the gauge directly; in both cases the reading
	 * is then stored and the total refreshed.
	 */
	public void setValue(AnimationManager am, int x, int y, int z, long timestamp) {
		initGaugeRange();

		mX = getBoundedValue(x);
		mY = getBoundedValue(y);
		mZ = getBoundedValue(z);
		mFirmwareTime = timestamp;
		if ((am != null) && (am.useAnimation())) {
			am.prepareAnimated(PedometerFragment.this);
		} else {
			saveAnimatedValues();
			setGauge(mX, mY);
		}
		updateTextWidgets();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {

	}

	/**
	 * Every registered view (panel, step text, walking figure) opens the same charts screen.
	 */
	@Override
	public void onClick(View v) {
		// Open the charts screen
		Intent myIntent = new Intent(getActivity().getApplicationContext(), ChartsActivity.class);
		myIntent.putExtra("parentFragment", "accelerometer");
		startActivity(myIntent);

	}

	/**
	 * Refreshes the displayed total first, then zeroes the in-memory reading.
	 */
	public void reset() {
		printSteps();
		mX = 0;
		mY = 0;
		mZ = 0;
	}

	@Override
	public void showFirstAnimatedValues() {
		setGauge(mX, mY);
	}

	@Override
	public boolean hasAnimatedValuesChanged() {
		return (mPreviousX != mX);
	}


	@Override
	public void saveAnimatedValues() {
		mPreviousX = mX;
		mPreviousY = mY;
	}

	@Override
	public void prepareAnimatedValues(List<PropertyValuesHolder> pvhList) {
		PropertyValuesHolder holder;

		holder = PropertyValuesHolder.ofFloat("accel.x", mPreviousX, mX);
		pvhList.add(holder);
		holder = PropertyValuesHolder.ofFloat("accel.y", mPreviousY, mY);
		pvhList.add(holder);
	}

	/**
	 * Pins values to [-127, 127]: 300 becomes 127, -200 becomes -127, 50 is unchanged.
	 */
	private int getBoundedValue(int value) {
		if (value > mMaxValue) {
			value = mMaxValue;
		}

		if (value < mMinValue) {
			value = mMinValue;
		}

		return value;
	}


	private void initGaugeRange() {
	}

	/**
	 * Disabling also detaches the panel's click listener so it no longer opens the charts screen.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled) {
			mRawX.setVisibility(View.VISIBLE);
			ambiTempText.setVisibility(View.VISIBLE);
			bodyTempText.setVisibility(View.VISIBLE);
			mClickablePanel.setOnClickListener(this);
		} else {
			mRawX.setVisibility(View.INVISIBLE);
			ambiTempText.setVisibility(View.INVISIBLE);
			bodyTempText.setVisibility(View.INVISIBLE);
			mClickablePanel.setOnClickListener(null);
		}
	}

	/**
	 * Reads the steps of the newest row by insertTime. An empty table makes the cursor read throw,
	 * so the catch returns 0.
	 */
	private int getLastPedometerData() {
		int steps = 0;
		try {
			dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
			db = dbHelper.getReadableDatabase();

			String query = "SELECT " + COL_STEPS + " FROM " + TABLE_PEDOMETER + " ORDER BY " + COL_TIME + " DESC LIMIT 1";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			steps = cursor.getInt(0);

			cursor.close();

		} catch (Exception ex) {
			Log.w(TAG, "Exception fetching from DB: " + ex.getMessage());
			return 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return steps;
	}

	/**
	 * Sums today's rows for the current ring id; returns Integer.MAX_VALUE when there is no ring
	 * id or the query fails, which setText shows as "--".
	 */
	private int getTodaysPedometerValue() {
		int todaysCumulativePedometerValue;

		try {
			dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
			db = dbHelper.getReadableDatabase();

			if ((null == getRingId()) || (getRingId().isEmpty()))
				return Integer.MAX_VALUE;

			long millis =  getMillisSinceMidnight();
			// The ring id is bound as a parameter while the two time bounds are concatenated as
			// numbers.
			String query = "SELECT SUM(" + COL_STEPS + ") FROM " + TABLE_PEDOMETER + " WHERE " + COL_RING_ID + " = ? AND " + COL_TIME + " BETWEEN " + String.valueOf(System.currentTimeMillis() - millis) + " AND " + String.valueOf(System.currentTimeMillis());
			Cursor cursor = db.rawQuery(query, new String[]{getRingId()});
			cursor.moveToFirst();
			todaysCumulativePedometerValue = cursor.getInt(0);

			Log.d(TAG, "Query: " + query + "\nsteps: " + cursor.getInt(0));
			cursor.close();

		} catch (Exception ex) {
			Log.e(TAG, "Error fetching today's cumulative pedometer value " + ex);
			return Integer.MAX_VALUE;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return todaysCumulativePedometerValue;
	}

	/**
	 * Its run calls cloudConnectionUp and discards the result.
	 */
	public class CloudConnectionChecker implements Runnable {

		@Override
		public void run() {
			cloudConnectionUp();
		}
	}


	/**
	 * Returns the milliseconds elapsed today in the device's time zone: at 14:30:00.000 it gives
	 * 14×3,600,000 + 30×60,000 = 52,200,000.
	 */
	private long getMillisSinceMidnight() {
		Calendar months_date = Calendar.getInstance();
		long millis = months_date.getTimeInMillis();

		months_date.set(Calendar.HOUR_OF_DAY, 0);
		months_date.set(Calendar.MINUTE, 0);
		months_date.set(Calendar.SECOND, 0);
		months_date.set(Calendar.MILLISECOND, 0);

		millis = millis - months_date.getTimeInMillis();
		return millis;

	}

	/**
	 * Sends a GET asking the cloud to SUM pedometer values between the two times; this fragment is
	 * both the success and the error listener.
	 */
	private void getTotalStepsFromCloud(  long startTime,  long endTime){
		mQueue = CustomVolleyRequestQueue.getInstance(
				getActivity().getApplicationContext())
				.getRequestQueue();

		String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");

		// Falls back to the associated ring id when no ring id preference is stored.
		if(null == ringId || ringId.isEmpty()){
			ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
		}
		String url;
		url = cloudURL
				+ "pedometer/" + ringId
				+ "/query?from=" + startTime
				+ "&to=" + endTime
				+ "&agg=SUM";

		Log.d(TAG, "Steps from cloud; URL:: " + url);

		CustomJSONArrayRequest jsonRequest = new CustomJSONArrayRequest(Request.Method.GET, url, null,
				this, this);
		jsonRequest.setTag(TAG);

		// 10-second timeout, no retries, backoff multiplier 1.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(10000,0,1);
		jsonRequest.setRetryPolicy(policy);

		mQueue.add(jsonRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if(null != error.networkResponse)
			Log.e(TAG, new String(error.networkResponse.data) + ", statusCode: " + error.networkResponse.statusCode);
		setText(Integer.MAX_VALUE);
		error.printStackTrace();
	}

	@Override
	public void onResponse(JSONArray response) {
		Log.i(TAG, "Response length in pedometer Frag: " + response.length());
		JSONObject obj;
		int steps;
		if(null != response) {
			if (response.length() > 0) {

				try {
					obj = (JSONObject) response.get(0);

					steps = obj.getInt("steps");

					Log.i(TAG, "Steps from cloud:: " + steps);
					setText(steps);

				} catch (JSONException ex) {
					Log.i(TAG, "Error parsing pedometer data from cloud: " + ex.getMessage() + "\n");
					ex.printStackTrace();
				}
			}
		}
	}

	private boolean cloudConnectionUp() {
		CloudDispatcher.getInstance(
				getActivity().getApplicationContext());
		return true;
	}

	private void setGauge(int positionX, int positionY) {
	}
}
