/*
 * Shows the weekly chart screen and picks its layout from the "parentFragment1" extra that
 * ChartsActivity passes on. Each of five sensor values maps to one layout, the same mapping the
 * monthly and yearly screens use.
 */
package com.dorbedex.app.omnytraq.service.charts;

import android.app.Activity;
import android.os.Bundle;

import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.service.pedometer.PedometerChartFragment;

public class ChartsWeeklyActivity extends Activity {

    String parentActivity;
    public final String FREQUENCY = "week";
    private final String PEDOMETER_FRAGMENT="linechart_fragment";
    /**
     * Fragment to plot the data for pedometer MODULE for specified range of time.
     */
    PedometerChartFragment pedometerChartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        parentActivity = extras.getString("parentFragment1");
        // The value comes from the menu in ChartsActivity, which passes on "heartRate", "spo2" or
        // "accelerometer". Any value outside the five listed here sets no content view.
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
