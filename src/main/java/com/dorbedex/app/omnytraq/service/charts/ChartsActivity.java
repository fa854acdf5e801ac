package com.dorbedex.app.omnytraq.service.charts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.service.heartRate.HeartRateChartDayFragment;
import com.dorbedex.app.omnytraq.service.heartRate.HeartRateChartWeekFragment;
import com.dorbedex.app.omnytraq.service.heartRate.HeartRateTabService;
import com.dorbedex.app.omnytraq.service.heartRateVariance.HrvTabService;
import com.dorbedex.app.omnytraq.service.pedometer.PedometerChartDayFragment;
import com.dorbedex.app.omnytraq.service.pedometer.PedometerTabService;
import com.dorbedex.app.omnytraq.service.spo2.SPO2ChartDayFragment;
import com.dorbedex.app.omnytraq.service.spo2.SPO2TabService;
import com.dorbedex.util.LockableViewPager;

/**
 * Hosts one chart pager per sensor type, chosen by the "parentFragment" extra; the pager is not
 * swipeable, so tabs change only through setCurrentItem.
 */
public class ChartsActivity extends AppCompatActivity {

    public static final String TAG = "OMNYTRAQ..ChartsActivity";
    HeartRateTabService hrAdapter;
    SPO2TabService spo2Adapter;
    PedometerTabService pedometerAdapter;
    HrvTabService hrvAdapter;
    private LockableViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.hr_charts);

        viewPager = (LockableViewPager) findViewById(R.id.viewpager);
        viewPager.setSwipeable(false);
        Bundle extras = getIntent().getExtras();
        // The extras bundle must be present; an unknown or missing "parentFragment" leaves the
        // pager without an adapter.
        String parentFragment = extras.getString("parentFragment");
        if (parentFragment != null && parentFragment.equals("heartRate")) {
            hrAdapter = new HeartRateTabService(getSupportFragmentManager());
            viewPager.setAdapter(hrAdapter);
        } else if (parentFragment != null && parentFragment.equals("spo2")) {
            spo2Adapter = new SPO2TabService(getSupportFragmentManager());
            viewPager.setAdapter(spo2Adapter);
        } else if (parentFragment != null && parentFragment.equals("accelerometer")) {
            pedometerAdapter = new PedometerTabService(getSupportFragmentManager());
            viewPager.setAdapter(pedometerAdapter);
        } else if (parentFragment != null && parentFragment.equals("hrv")) {
            hrvAdapter = new HrvTabService(getSupportFragmentManager());
            viewPager.setAdapter(hrvAdapter);
        }
    }

    public void callDailyHRGraph(long startTimeParam, long endTimeParam) {
        // The tag follows the pattern the support pager adapter uses for its fragments,
        // "android:switcher:" + pager id + ":" + position, so position 0 must be the day fragment
        // of the current adapter or the cast fails.
        HeartRateChartDayFragment frag = (HeartRateChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        // Arms the fragment so that its next visible hint triggers plotGraph with the new range.
        frag.setUserVisibility(true);
        frag.value123 = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    public void callDailySPO2Graph(long startTimeParam, long endTimeParam) {
        SPO2ChartDayFragment frag = (SPO2ChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        frag.setUserVisibility(true);
        frag.value123 = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    public void callDailyPedometerGraph(long startTimeParam, long endTimeParam) {
        PedometerChartDayFragment frag = (PedometerChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        frag.setUserVisibility(true);
        frag.value123 = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    /**
     * Looks up the fragment at position 1, so the heart rate adapter must be the active one, yet
     * it still switches the pager to position 0.
     */
    public void callWeekly(long startTimeParam, long endTimeParam) {
        HeartRateChartWeekFragment frag = (HeartRateChartWeekFragment) this.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");

        frag.setUserVisibility(true);

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;

        viewPager.setCurrentItem(0);
    }


}
