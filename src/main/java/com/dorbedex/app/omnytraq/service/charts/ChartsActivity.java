/*
 * Hosts a pager of chart tabs for one sensor and sends period menu picks on to separate
 * activities. onCreate reads the "parentFragment" extra once and installs the matching tab
 * adapter. The same value decides whether the options menu appears and is passed on as
 * "parentFragment1" to the daily, weekly, monthly or yearly activity. The public call methods find
 * a tab fragment by its pager tag, write a new time range into it, flag it to replot and switch
 * the pager to that tab.
 */
package com.dorbedex.app.omnytraq.service.charts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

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

public class ChartsActivity extends AppCompatActivity {

    public static final String TAG = "OMNYTRAQ..ChartsActivity";
    /**
     * Only the adapter that matches the extra is created; the other three stay null for the life
     * of the activity.
     */
    HeartRateTabService hrAdapter;
    SPO2TabService spo2Adapter;
    PedometerTabService pedometerAdapter;
    HrvTabService hrvAdapter;
    private LockableViewPager viewPager;
    /**
     * This is null when the extra is absent, and then no adapter is set and no menu is inflated.
     */
    private String parentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.hr_charts);

        viewPager = (LockableViewPager) findViewById(R.id.viewpager);
        // Swiping is off, so tabs change only through setCurrentItem in the call methods below.
        viewPager.setSwipeable(false);
        Bundle extras = getIntent().getExtras();
        parentFragment = extras.getString("parentFragment");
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

    /** The Day, Week, Month and Year screens, for the sensors that they have layouts for. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The constant comes first, so a null value simply fails every test; "hrv" gets a pager
        // but no period menu.
        if ("heartRate".equals(parentFragment) || "spo2".equals(parentFragment) || "accelerometer".equals(parentFragment)) {
            getMenuInflater().inflate(R.menu.menu_charts, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> period;
        switch (item.getItemId()) {
            case R.id.action_day:
                period = ChartsDailyActivity.class;
                break;
            case R.id.action_week:
                period = ChartsWeeklyActivity.class;
                break;
            case R.id.action_month:
                period = ChartsMonthlyActivity.class;
                break;
            case R.id.action_year:
                period = ChartsYearlyActivity.class;
                break;
            default:
                // Items other than the four periods go to the default handling and start nothing.
                return super.onOptionsItemSelected(item);
        }
        // The key changes to "parentFragment1" here, and the period activities choose their layout
        // from that key.
        startActivity(new Intent(this, period).putExtra("parentFragment1", parentFragment));
        return true;
    }

    /**
     * This needs the heart rate adapter to be active, because the position 0 fragment is cast to
     * the heart rate day type. The flag makes the fragment's next visible hint call plotGraph with
     * these bounds, and the fragment clears the flag after it plots.
     */
    public void callDailyHRGraph(long startTimeParam, long endTimeParam) {
        // The tag follows the name that the support FragmentPagerAdapter gives position 0 of this
        // pager id.
        HeartRateChartDayFragment frag = (HeartRateChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        frag.setUserVisibility(true);
        frag.dataSetLabel = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    /**
     * Same steps as callDailyHRGraph, but the SpO2 adapter must be active.
     */
    public void callDailySPO2Graph(long startTimeParam, long endTimeParam) {
        SPO2ChartDayFragment frag = (SPO2ChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        frag.setUserVisibility(true);
        frag.dataSetLabel = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    /**
     * Same steps, but the pedometer adapter must be active.
     */
    public void callDailyPedometerGraph(long startTimeParam, long endTimeParam) {
        PedometerChartDayFragment frag = (PedometerChartDayFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");

        frag.setUserVisibility(true);
        frag.dataSetLabel = "889";

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;
        viewPager.setCurrentItem(0);
    }

    /**
     * Looks up the fragment at position 1, so the heart rate adapter must be the active one, and
     * switches the pager to it.
     */
    public void callWeekly(long startTimeParam, long endTimeParam) {
        HeartRateChartWeekFragment frag = (HeartRateChartWeekFragment) this.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");

        // Unlike the daily calls, this one sets no data set label.
        frag.setUserVisibility(true);

        frag.startMillis = startTimeParam;
        frag.endMillis = endTimeParam;

        viewPager.setCurrentItem(1);
    }


}
