package com.dorbedex.app.omnytraq.service.spo2;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SPO2Fragment extends Fragment implements View.OnClickListener,
		AnimationManager.Animated {

	private static final String COL_USER_ID = "userId";

	private static final String TAG = "SPO2Fragment";

	private static final String TABLE_SPO2 = "spo2";
	private static final String COL_TIME = "insertTime";

	private static final String COL_SPO2_PERCENTAGE = "spo2Percentage";

	private static final String COL_RING_ID = "ringId";

	private HealthAlertUtil healthAlertUtil;

	private String ringId;

	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	private SessionManager manager;
	private User sharedcurrentuser;

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}

	public String getRingId() {
		return this.ringId;
	}

	private long mFirmwareTime;


	private ImageView mNeedleX, mSPO2BG;

	private TextView mRawX;

	private TextView mSPO2Text;

	private View mClickablePanel;

	private float mX;
	private int mSPO2;

	private static final float mMinValue = -327;
	private static final float mMaxValue = 327;



	/**
	 * Angle (in degrees) of the needle when it points to the min value.
	 * 
	 * This angle is expressed with the Android's coordinates system.
	 */
	private static final float GAUGE_MIN_ANGLE = -120.0f;

	/**
	 * Angle (in degrees) of the needle when it points to the max value.
	 * 
	 * This angle is expressed with the Android's coordinates system.
	 */
	private static final float GAUGE_MAX_ANGLE = 120.0f;

	private float mPreviousX = 1;

	public boolean mPivotSet = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the SPO2 fragment layout
		return inflater.inflate(R.layout.spo2_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mNeedleX = (ImageView) view.findViewById(R.id.needle);

		mSPO2BG = (ImageView) view.findViewById(R.id.gyro_center);

		mRawX = (TextView) view.findViewById(R.id.raw_x);

		mSPO2Text = (TextView) view.findViewById(R.id.spo2_text);

		mClickablePanel = view.findViewById(R.id.clickable_panel);

		mClickablePanel.setOnClickListener(this);
		mSPO2Text.setOnClickListener(this);
		mSPO2Text.setText(getString(R.string.spo2_data,
				String.format("%d", getLastSPO2Value()) + "%"));

		dbHelper = DatabaseHelper.getInstance(getActivity()
				.getApplicationContext());

		manager = new SessionManager();

		healthAlertUtil = HealthAlertUtil.getInstance(getActivity().getApplicationContext());
		
	}

	private User fetchUserDetailsLocally() {
		User user = null;
		Context activityContext = getActivity().getApplicationContext();
		SharedPreferences prefs = activityContext.getSharedPreferences(
				"USER_DETAILS", Context.MODE_PRIVATE);
		if (prefs.contains("current_user")) {

			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			String currentUser = prefs.getString("current_user", "");
			user = gson.fromJson(currentUser, User.class);

		}

		return user;
	}

	public void setValue(AnimationManager animationManager, float x, int spo2,
			long firmwareTime) {
		// remember the values
		mX = x;
		mSPO2 = spo2;
		mFirmwareTime = firmwareTime;


		// Without animation, saveAnimatedValues runs first so the next animation starts from this
		// x.
		if (animationManager != null && animationManager.useAnimation()) {
			// if allowed by the AnimationManager, start a new animation
			animationManager.prepareAnimated(this);
		} else {
			// else, save the values...
			saveAnimatedValues();
			// ...and set the gauge to the last value
			setGauge(x);
		}

		Severity severityLevel = Severity.MINOR;
		// Every shown reading below 93 pushes its own event with a fresh UUID and a count of 1.
		// Values setText shows as "--" (below 85, such as 0) are no reading and raise nothing.
		if (mSPO2 >= 85 && mSPO2 < 93) {
			createEvent(mSPO2, getRingId(), severityLevel);
		}

		updateTextWidgets();

	}

	private void updateTextWidgets() {
		try {
			// store the reading, then update the text field
			sharedcurrentuser = this.fetchUserDetailsLocally();
			db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues(4);
			values.put(COL_TIME, mFirmwareTime);
			values.put(COL_SPO2_PERCENTAGE, mSPO2);
			values.put(COL_RING_ID, getRingId());
			// A missing stored user makes this throw. The catch below then drops the row and also
			// skips the text update.
			String userId = sharedcurrentuser.getId().toString();
			values.put(COL_USER_ID, userId);
			db.insert(TABLE_SPO2, null, values);
			// Closing after every single insert ends only this use of the shared connection.
			db.close();

			setText(mSPO2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setText(int spo2) {
		if (isAdded()) {

			// Only values from 85 to 100 inclusive are shown as a percentage; anything else,
			// including 0, shows "--".
			if (spo2 <=100 && spo2>=85){
			mSPO2Text.setText(getString(R.string.spo2_data, String.format("%d",
					spo2) + "%"));
			}
			else {
				mSPO2Text.setText(getString(R.string.spo2_data, "--"));
			}

		}

	}

	private void createEvent(int spo2, String ringId, Severity severityLevel) {
		long timeNow = System.currentTimeMillis();
		Event event = new Event();
		event.setEventName("SPO2 Warning");
		event.setDescription("SPO2 too low");
		event.setSeverity(severityLevel);
		event.setFirstEventTime(timeNow);
		event.setLastEventTime(timeNow);
		event.setRingId(ringId);
		event.setCleared(false);
		event.setCount(1);
		event.setAlarm(true);
		event.setId(UUID.randomUUID());

		// parameters
		List<EventParam> eventParams = new ArrayList<EventParam>();

		EventParam eventTime = new EventParam();
		eventTime.setName("time");
		eventTime.setValue(TimeUtil.getInstance().getPrintableTime(timeNow));
		eventParams.add(eventTime);

		EventParam eventVal = new EventParam();
		eventVal.setName("val");
		eventVal.setValue(String.valueOf(spo2));
		eventParams.add(eventVal);

		event.setEventParams(eventParams);

		healthAlertUtil.pushEvent(event);

	}

	

	private void setGauge(float angle) {

		// set the needle position
		setNeedle(mNeedleX, angle);

	}

	/**
	 * Modify the position of a needle.
	 */
	private void setNeedle(ImageView pImageNeedle, float pValue) {

		// The value is clamped to -327..327 before scaling, so the needle never goes past the ends
		// of the gauge.
		if (pValue < mMinValue) {
			pValue = mMinValue;
		}

		if (pValue > mMaxValue) {
			pValue = mMaxValue;
		}

		final float angle = getGaugeScaledAngle(pValue);
		final float currentAngle = pImageNeedle.getRotation();
		final float delta = Math.abs(currentAngle - angle);

		// A change of 180 degrees or more is applied in two steps: first the halfway point in the
		// direction of the target, then the target. For example, going from -120 to 120 gives a
		// delta of 240, so the needle is set to 0 and then to 120.
		if (delta < 180) {
			// the new rotation is shorter than 180 degrees
			// => rotate directly
			pImageNeedle.setRotation(angle);
		} else {
			// the new rotation is 180 degrees or more:
			// pass through the halfway angle first, then set the target angle
			pImageNeedle.setRotation(currentAngle + (delta / 2)
					* (angle > currentAngle ? 1.0f : -1.0f));
			pImageNeedle.setRotation(angle);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "s" flag tells a state saved by onSaveInstanceState apart from a fresh start.
		// Without it the fragment resets to the last stored reading.
		if ((savedInstanceState != null)
				&& savedInstanceState.getBoolean("s", false)) {
			mSPO2BG.setVisibility(View.VISIBLE);

			// we had a screen rotation, get values
			mX = savedInstanceState.getFloat("x", 0);

			mSPO2 = savedInstanceState.getInt("p", 0);

			// The gauge jumps straight to the restored value. It is no new reading, so it is not
			// stored again and raises no alert.
			saveAnimatedValues();
			setGauge(mX);
			setText(mSPO2);

		} else {
			reset();
		}
	}

	@Override
	public void onClick(View v) {

		Intent detailIntent = new Intent(getActivity()
				.getApplicationContext(), ChartsActivity.class);

		// ChartsActivity receives the table name as its parentFragment extra.
		detailIntent.putExtra("parentFragment", TABLE_SPO2);

		startActivity(detailIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("s", true);
		outState.putFloat("x", mX);
		outState.putInt("p", mSPO2);

	}

	/**
	 * Show the last stored SPO2 value (or "--" if out of range) and reset the
	 * gauge value to 0.
	 */
	public void reset() {

		int lastSPO2 = getLastSPO2Value();
		// Uses the same 85..100 display range as setText.
		if (lastSPO2 <= 100 && lastSPO2 >= 85) {
			mSPO2Text.setText(getString(R.string.spo2_data, String.format("%d", lastSPO2) + "%"));
		} else {
			mSPO2Text.setText(getString(R.string.spo2_data, "--"));
		}
		// mX is set to 0 while mPreviousX keeps its value, so the next hasAnimatedValuesChanged
		// sees a change unless mPreviousX is already 0.
		mX = 0;
		mSPO2 = lastSPO2;
	}

	@Override
	public boolean hasAnimatedValuesChanged() {
		// notify the framework if the animation has to be done
		// (here, if new values have been computed)
		return mPreviousX != mX;
	}

	@Override
	public void saveAnimatedValues() {
		// After this, hasAnimatedValuesChanged returns false until a new x arrives.
		mPreviousX = mX;
	}

	@Override
	public void showFirstAnimatedValues() {
		setGauge(mX);

	}

	@Override
	public void prepareAnimatedValues(
			List<android.animation.PropertyValuesHolder> pAnimatedValues) {

		// The property name "gyro.x" must match the name read back in onAnimationUpdate.
		pAnimatedValues.add(PropertyValuesHolder.ofFloat("gyro.x", mPreviousX,
				mX));

	}

	@Override
	public void onAnimationUpdate(ValueAnimator pAnimation) {

		Object animatedX = pAnimation.getAnimatedValue("gyro.x");
		float x;
		// A null here means the running animation carries no "gyro.x" value, so the gauge is left
		// as it is.
		if (animatedX != null) {
			x = (Float) animatedX;

			setGauge(x);
		}

	}

	/**
	 * Show or hide the gauge widgets and enable or disable the click panel.
	 */
	public void setEnabled(boolean pEnabled) {
		if (pEnabled) {
			mNeedleX.setVisibility(View.VISIBLE);
			mSPO2BG.setVisibility(View.VISIBLE);
			mSPO2Text.setVisibility(View.VISIBLE);
			// The click listener is removed when disabled so taps on the hidden panel do not open
			// the charts.
			mClickablePanel.setOnClickListener(this);
		} else {
			mNeedleX.setVisibility(View.INVISIBLE);
			mSPO2BG.setVisibility(View.INVISIBLE);
			mSPO2Text.setVisibility(View.INVISIBLE);
			mClickablePanel.setOnClickListener(null);
		}
	}

	/**
	 * Reads the newest row from the whole spo2 table, ordered only by insertTime. It does not
	 * filter by user or ring, so it returns the latest reading stored by anyone.
	 */
	private int getLastSPO2Value() {

		int spo2 = 0;

		try {

			dbHelper = DatabaseHelper.getInstance(getActivity()
					.getApplicationContext());
			db = dbHelper.getReadableDatabase();

			String query = "SELECT " + COL_SPO2_PERCENTAGE + " FROM "
					+ TABLE_SPO2 + " ORDER BY " + COL_TIME + " DESC LIMIT 1";

			Log.i(TAG, "Query: " + query);
			Cursor cursor = db.rawQuery(query, null);

			// On an empty table the cursor has no first row, and 0 stays, which shows as "--".
			if (cursor.moveToFirst()) {
				spo2 = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception exc) {
			Log.w(TAG, "Exception fetching from DB: " + exc.getMessage());
			// if nothing else works... show no value
			spo2 = 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return spo2;
	}

	/**
	 * Return a scaled angle between the min and max ones in which the gauge can
	 * rotate.
	 */
	private float getGaugeScaledAngle(final float value) {
		// Maps the clamped range linearly onto -120..120 degrees: 0 gives 0, 327 gives 120, -327
		// gives -120, and 163.5 gives 60.
		return ((value - mMinValue) * (GAUGE_MAX_ANGLE - GAUGE_MIN_ANGLE))
				/ (mMaxValue - mMinValue) + GAUGE_MIN_ANGLE;
	}
}
