/*
 * Shows the monthly chart screen and picks its layout from the "parentFragment1" extra set by
 * ChartsActivity. The values "accelerometer", "heartRate", "spo2", "bodyTemp" and "ambiTemp" each
 * map to one layout.
 */
package com.dorbedex.app.omnytraq.service.charts;

import android.app.Activity;
import android.os.Bundle;

import com.dorbedex.app.omnytraq.R;

public class ChartsMonthlyActivity extends Activity {

    public final String FREQUENCY = "month";
    String parentActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        parentActivity = extras.getString("parentFragment1");
        // Any other value sets no content view, so the screen stays empty; "accelerometer" uses
        // the pedometer layout.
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
