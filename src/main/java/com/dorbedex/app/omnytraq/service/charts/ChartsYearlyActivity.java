/*
 * Shows the yearly chart screen and picks its layout from the "parentFragment1" extra that
 * ChartsActivity forwards. The pedometer value maps to the pedometer daily chart layout, and four
 * other sensor values each map to their own layout.
 */
package com.dorbedex.app.omnytraq.service.charts;

import android.app.Activity;
import android.os.Bundle;

import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.service.pedometer.PedometerChartFragment;
import com.dorbedex.app.omnytraq.service.pedometer.PedometerPieFragment;

public class ChartsYearlyActivity extends Activity {
    String parentActivity = "";

    public final String FREQUENCY = "year";

    /**
     * Fragment to plot the data for pedometer MODULE for specified range of time.
     */
    PedometerChartFragment pedometerChartFragment;

    /**
     * Fragment to plot the PIE chart.
     */
    PedometerPieFragment pedometerPieFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        parentActivity = extras.getString("parentFragment1");
        // ChartsActivity forwards only "heartRate", "spo2" or "accelerometer". A value that
        // matches none of the five leaves the activity without a content view.
        if (parentActivity.equals("accelerometer"))
            this.setContentView(R.layout.pedometer_daily_chart);
        else if (parentActivity.equals("heartRate"))
            this.setContentView(R.layout.heartrate_chart_activity);
        else if (parentActivity.equals("spo2"))
            this.setContentView(R.layout.spo2_chart_activity);
        else if (parentActivity.equals("bodyTemp"))
            this.setContentView(R.layout.bodytemp_chart_activity);
        else if (parentActivity.equals("ambiTemp"))
            this.setContentView(R.layout.ambitemp_chart_activity);
    }
}
