/*
 * Shows the latest heart-rate-variability figures (beats missed, high, average and low interval
 * values, and a beat count) and stores raw batches in the local bmdt table. saveValues writes one
 * row per value, tagged with the current user's id from shared preferences. setText keeps the
 * figures and, once the fragment is attached, animates the three interval values and sets the
 * counters. The figures survive recreation through onSaveInstanceState and onActivityCreated,
 * while saveAnimatedValues and reset keep and restore a snapshot of them. Tapping the panel opens
 * the charts screen for hrv.
 */
package com.dorbedex.app.omnytraq.service.heartRateVariance;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorbedex.app.omnytraq.AnimationManager;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.HealthAlertUtil;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.Settings;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.User;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class HrvFragment extends Fragment implements View.OnClickListener, AnimationManager.Animated {

    public static final String TAG = "OMNYTRAQ..HrvFragment";
    /**
     * Table and column names match those the chart fragment queries in bmdt.
     */
    private static final String TABLE_BMDT = "bmdt";
    private static final String COL_BEATS_MISSED = "beatsMissed";
    private static final String COL_VARIANCE = "variance";
    private static final String COL_TIME = "insertTime";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_USER_ID = "userId";
    private static final String COL_NUM_BEATS = "numBeats";
    private User sharedcurrentuser;
    private SessionManager manager;

    private TextView beatsMissedText;
    private TextView deltaTLengthLabel;
    private TextView deltaTLengthText;
    private TextView highVarianceText;
    private TextView avgVarianceText;
    private TextView lowVarianceText;
    private View mClickablePanel;

    /**
     * Current figures. setText fills them and onSaveInstanceState stores them.
     */
    private int beatsMissed;
    /**
     * Snapshot taken by saveAnimatedValues; reset copies it back into the current figures.
     */
    private int previousBM;

    private int highVariance;
    private int previousHighVariance;
    private int avgVariance;
    private int lowVariance;
    private int previousAvgVariance;
    private int previousLowVariance;
    private int deltaTLength;
    private int previousDeltaTLength;
    private HealthAlertUtil healthAlertUtil;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private String ringId;

    public HrvFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.hrv_fragment, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mClickablePanel = view.findViewById(R.id.clickable_panel);
        // The panel opens the charts, and setEnabled(false) removes this listener.
        mClickablePanel.setOnClickListener(this);

        beatsMissedText = (TextView) view.findViewById(R.id.beats_missed);
        highVarianceText = (TextView) view.findViewById(R.id.highVariance);
        avgVarianceText = (TextView) view.findViewById(R.id.avgVariance);
        lowVarianceText = (TextView) view.findViewById(R.id.lowVariance);
        deltaTLengthLabel = (TextView) view.findViewById(R.id.deltaTLength_label);
        deltaTLengthText = (TextView) view.findViewById(R.id.deltaTLength);

        // Runs only after both views are found, since it changes their visibility.
        displayNumBeats(Settings.isNumBeatsEnabled());

        dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());

        manager = new SessionManager();
        healthAlertUtil = HealthAlertUtil.getInstance(getActivity().getApplicationContext());
        manager = new SessionManager();
    }

    /**
     * Returns null when nothing is stored under current_user; otherwise Gson rebuilds the User
     * from the saved JSON.
     */
    private User fetchUserDetailsLocally() {
        SharedPreferences pref = getActivity().getApplicationContext().
                getSharedPreferences("USER_DETAILS", 0); // 0 - for private mode
        User currentUser = null;
        if (pref.contains("current_user")) {
            String userJSON = pref.getString("current_user", "");
            currentUser = new Gson().fromJson(userJSON, User.class);
        }
        return currentUser;
    }

    /**
     * Only the beat-count label and value change. INVISIBLE keeps their space in the layout.
     */
    public void displayNumBeats(boolean display) {
        if (!display) {
            deltaTLengthLabel.setVisibility(View.INVISIBLE);
            deltaTLengthText.setVisibility(View.INVISIBLE);
        } else {
            deltaTLengthLabel.setVisibility(View.VISIBLE);
            deltaTLengthText.setVisibility(View.VISIBLE);
        }
    }

    public void setRingId(String ringId) {
        this.ringId = ringId;
    }

    public String getRingId() {
        return ringId;
    }

    /**
     * Writes one bmdt row per entry of bms and pairs bms[i] with hVars[i], so hVars needs at least
     * as many values. An empty bms writes nothing and never reaches the division. Any exception is
     * printed, and the rows after it are not written.
     */
    public void saveValues(int[] bms, int[] hVars, int nb, long time) {
        try {
            sharedcurrentuser = fetchUserDetailsLocally();
            Log.d(TAG, "saveValues: " + sharedcurrentuser.getId().toString());
            db = dbHelper.getWritableDatabase();
            ContentValues values;
            // With 4 values the times are 24, 18, 12 and 6 ms before time, because (4 - i) * 24 /
            // 4 uses integer division. With 30 values they run from 30 down to 1 ms before it.
            int elapsedTime = bms.length;

            for (int i = 0; i < bms.length; i++) {
                values = new ContentValues(6);
                // rough time estimate for each value, spread back over 24 ms from the given time,
                // or 1 ms apart in a longer batch, so each row keeps a time of its own
                values.put(COL_TIME, time - ((elapsedTime - i) * Math.max(24, elapsedTime) / elapsedTime));
                values.put(COL_RING_ID, getRingId());
                values.put(COL_USER_ID, sharedcurrentuser.getId().toString());
                values.put(COL_BEATS_MISSED, bms[i]);
                values.put(COL_VARIANCE, hVars[i]);

                // only the first row carries the beat count
                if (i == 0) {
                    values.put(COL_NUM_BEATS, nb);
                } else {
                    values.put(COL_NUM_BEATS, 0);
                }

                db.insert(TABLE_BMDT, null, values);
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the values for the saved state; the views show them only once the fragment is attached.
     */
    public void setText(int bm, double hv, double av, double lv, int dtl) {
        // The fractional parts of hv, av and lv are cut off when stored, so a restored state shows
        // whole numbers.
        beatsMissed = bm;
        highVariance = (int) hv;
        avgVariance = (int) av;
        lowVariance = (int) lv;
        deltaTLength = dtl;
        if (isAdded()) {
            // The formatted string resource gets a trailing space.
            beatsMissedText.setText(getString(R.string.heart_rate_data,
                    String.format("%d", bm)) + " ");

            DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            // Rounding to two decimals and then parsing back needs the formatter's '.' decimal
            // separator, so it formats as in the US whatever the device's locale.
            animateHighDeltaT(Float.valueOf(formatter.format(hv)));
            animateAvgDeltaT(Float.valueOf(formatter.format(av)));
            animateLowDeltaT(Float.valueOf(formatter.format(lv)));

            deltaTLengthText.setText(getString(R.string.heart_rate_data,
                    String.format("%d", dtl)) + " ");
        }
    }

    /**
     * Animates from 10% below the value up to the value over 1.2 s. Example: 50.0 starts at 45.00.
     * Each frame shows the value cut down to at most two decimals, so 45.678 shows as 45.67.
     */
    private void animateHighDeltaT(float value) {

        DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        float increments = 0.1f;
        float newVal;
        newVal = increments * value;
        float value0 = Float.valueOf(formatter.format(value - newVal));
        ValueAnimator animator = ValueAnimator.ofFloat(value0, value);
        animator.setDuration(1200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DecimalFormat formatter1 = new DecimalFormat("###.##");
                formatter1.setRoundingMode(RoundingMode.DOWN);
                String val = formatter1.format(Float.valueOf(animation.getAnimatedValue().toString()));
                highVarianceText.setText(val);
            }
        });
        animator.start();
    }

    /**
     * Same animation as animateHighDeltaT, written to the average text.
     */
    private void animateAvgDeltaT(float value) {

        DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        float increments = 0.1f;
        float newVal;
        newVal = increments * value;
        float value0 = Float.valueOf(formatter.format(value - newVal));
        ValueAnimator animator = ValueAnimator.ofFloat(value0, value);
        animator.setDuration(1200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DecimalFormat formatter1 = new DecimalFormat("###.##");
                formatter1.setRoundingMode(RoundingMode.DOWN);
                String val = formatter1.format(Float.valueOf(animation.getAnimatedValue().toString()));
                avgVarianceText.setText(val);
            }
        });
        animator.start();
    }

    /**
     * Same animation again, written to the low text.
     */
    private void animateLowDeltaT(float value) {

        DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        float increments = 0.1f;
        float newVal;
        newVal = increments * value;
        float value0 = Float.valueOf(formatter.format(value - newVal));
        ValueAnimator animator = ValueAnimator.ofFloat(value0, value);
        animator.setDuration(1200);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DecimalFormat formatter1 = new DecimalFormat("###.##");
                formatter1.setRoundingMode(RoundingMode.DOWN);
                String val = formatter1.format(Float.valueOf(animation.getAnimatedValue().toString()));
                lowVarianceText.setText(val);
            }
        });
        animator.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores only when the bundle carries the flag set by onSaveInstanceState. The stored
        // ints reach setText as doubles.
        boolean exists = (savedInstanceState != null);
        if (exists && savedInstanceState.getBoolean("s", false)) {
            beatsMissed = savedInstanceState.getInt("bm", 0);
            highVariance = savedInstanceState.getInt("high", 0);
            avgVariance = savedInstanceState.getInt("avg", 0);
            lowVariance = savedInstanceState.getInt("low", 0);
            deltaTLength = savedInstanceState.getInt("dtl", 0);

            setText(beatsMissed, highVariance, avgVariance, lowVariance, deltaTLength);
        } else {
            // reset as if it was an initial run...
            reset();
        }
    }

    @Override
    public void onClick(View v) {
        // The extra tells the charts screen which section opened it.
        Intent i = new Intent(getActivity().getApplicationContext(), ChartsActivity.class);
        i.putExtra("parentFragment", "hrv");
        startActivity(i);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This flag lets onActivityCreated tell a saved state from an absent one.
        outState.putBoolean("s", true);
        outState.putInt("bm", beatsMissed);
        outState.putInt("high", highVariance);
        outState.putInt("avg", avgVariance);
        outState.putInt("low", lowVariance);
        outState.putInt("dtl", deltaTLength);
    }

    /**
     * Before any saveAnimatedValues call the snapshot holds zeros, so this clears the figures. The
     * views are not updated.
     */
    public void reset() {
        beatsMissed = previousBM;
        highVariance = previousHighVariance;
        avgVariance = previousAvgVariance;
        lowVariance = previousLowVariance;
        deltaTLength = previousDeltaTLength;
    }

    /**
     * The three hooks below are empty; the interval values animate inside setText.
     */
    @Override
    public void showFirstAnimatedValues() {
    }

    @Override
    public void prepareAnimatedValues(List<PropertyValuesHolder> animators) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

    }

    @Override
    public boolean hasAnimatedValuesChanged() {
        // Only beats missed is compared, so a change in the interval values alone counts as no
        // change.
        return (previousBM != beatsMissed); // check if values have changed,no animations if same vals
    }

    @Override
    public void saveAnimatedValues() {
        // This is the snapshot that reset restores.
        previousBM = beatsMissed;
        previousHighVariance = highVariance;
        previousAvgVariance = avgVariance;
        previousLowVariance = lowVariance;
        previousDeltaTLength = deltaTLength;
    }

    /**
     * Hides the values but not their labels. Removing the listener stops taps from opening the
     * charts.
     */
    public void setEnabled(boolean isEnabled) {
        if (isEnabled) {
            beatsMissedText.setVisibility(View.VISIBLE);
            highVarianceText.setVisibility(View.VISIBLE);
            avgVarianceText.setVisibility(View.VISIBLE);
            lowVarianceText.setVisibility(View.VISIBLE);
            deltaTLengthText.setVisibility(View.VISIBLE);
            mClickablePanel.setOnClickListener(this);
        } else {
            beatsMissedText.setVisibility(View.INVISIBLE);
            highVarianceText.setVisibility(View.INVISIBLE);
            avgVarianceText.setVisibility(View.INVISIBLE);
            lowVarianceText.setVisibility(View.INVISIBLE);
            deltaTLengthText.setVisibility(View.INVISIBLE);
            mClickablePanel.setOnClickListener(null);
        }
    }
}
