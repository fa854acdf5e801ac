/*
 * Robolectric tests that open the app's chart screens and check the numbers each chart plots. The
 * screens are ChartsActivity, whose ViewPager holds the day, week and month pages, and the
 * separate daily, weekly, monthly and yearly activities. Each test starts a fresh CloudServer with
 * reset singletons and saves ring id R1 as the session's ring, so every record and row here
 * carries R1. Readings come either from records added to the cloud server, or from rows written
 * straight into the app's SQLite tables through store after cloud.stop(). values, page and view
 * pull plotted entries out of pager fragments, and idleUntil runs the main looper until answers
 * that arrive asynchronously over Volley have been drawn.
 */
package com.dorbedex.app.omnytraq;

import static com.dorbedex.app.omnytraq.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsDailyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsMonthlyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsWeeklyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsYearlyActivity;
import com.dorbedex.app.omnytraq.service.heartRate.HeartRateChartDayFragment;
import com.dorbedex.stubs.cloud.CloudServer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * Created in setUp and stopped in tearDown; the SQLite tests stop it early so that chart
     * loading cannot reach the cloud.
     */
    private CloudServer cloud;
    /**
     * JUnit builds a new instance for each test method, so every reading time in a test is
     * measured from this one instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.startCloud();
        // Saves the ring id that store and the cloud records below carry.
        new SessionManager().setPreferences(RuntimeEnvironment.getApplication(), "ringId", "R1");
    }

    /** Writes through the app's shared database helper. */
    private static SQLiteDatabase db() {
        // Goes through the same getInstance singleton as the app, which resetSingletons cleared,
        // so the rows land in the database built for this test.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Inserts one reading with an insertTime, ring R1 and a single value column. The table and
     * column must exist in the app's schema, for example heartRate.rate, spo2.spo2Percentage or
     * pedometer.steps. The insert result is not checked, so a failed insert only shows up later as
     * missing chart values.
     */
    private void store(String table, String column, int value, long time) {
        ContentValues values = new ContentValues();
        values.put("insertTime", time);
        values.put("ringId", "R1");
        values.put(column, value);
        db().insert(table, null, values);
    }

    /**
     * Returns the y values of the first data set in entry order, or an empty list while the chart
     * has no data yet. This lets idleUntil poll it before loading finishes.
     */
    static List<Float> values(Chart<?> chart) {
        List<Float> values = new ArrayList<>();
        ChartData<?> data = chart.getData();
        if (data != null) {
            for (Entry entry : data.getDataSetByIndex(0).getYVals()) {
                values.add(entry.getVal());
            }
        }
        return values;
    }

    static ChartsActivity charts(String sensor) {
        // setup() runs the activity through create, start and resume, so the pager has already
        // built its first pages. The sensor keys used here are heartRate, spo2, accelerometer and
        // hrv.
        return Robolectric.buildActivity(ChartsActivity.class, new Intent().putExtra("parentFragment", sensor)).setup().get();
    }

    static Fragment page(AppCompatActivity activity, int position) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>. The
        // result is null for a page the pager has not built yet; with the default offscreen limit
        // of one, only pages 0 and 1 exist while page 0 is shown.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    static <T> T view(Fragment fragment, int id) {
        // Unchecked cast to the caller's expected view type; the fragment must already have
        // created its view.
        return (T) fragment.getView().findViewById(id);
    }

    @Test
    public void heartRateDayChartDrawsTheCloudsReadings() throws Exception {
        for (int rate : new int[]{70, 75, 80}) {
            JsonObject record = new JsonObject();
            record.addProperty("id", "hr" + rate);
            record.addProperty("heartRate", rate);
            record.addProperty("ringId", "R1");
            // Puts the readings about an hour back, offset by their own rate in milliseconds, so
            // their time order is 70, 75, 80 and matches the expected list.
            record.addProperty("time", now - DateUtils.HOUR_IN_MILLIS + rate);
            record.addProperty("userId", "u1");
            cloud.addRecord("heartRate", record);
        }
        LineChart day = view(page(charts("heartRate"), 0), R.id.chart);
        // The cloud answer is delivered on the main looper, so the test waits until all three
        // points are plotted.
        idleUntil(() -> values(day).size() == 3);
        assertEquals(List.of(70f, 75f, 80f), values(day));
        assertEquals(3, day.getData().getXVals().size());
    }

    @Test
    public void heartRateDayChartFallsBackToSQLiteAndWeekBarsOpenTheirDay() throws Exception {
        // With the server down the day chart has to load from SQLite.
        cloud.stop();
        store("heartRate", "rate", 60, now - 2 * DateUtils.HOUR_IN_MILLIS);
        store("heartRate", "rate", 80, now - DateUtils.HOUR_IN_MILLIS);
        // Yesterday's two readings, 64 and 68, average to the 66 expected in the week chart's last
        // bar; today's 60 and 80 would raise that average to 68.
        store("heartRate", "rate", 64, now - DateUtils.DAY_IN_MILLIS);
        store("heartRate", "rate", 68, now - DateUtils.DAY_IN_MILLIS + 10);
        ChartsActivity activity = charts("heartRate");
        HeartRateChartDayFragment dayFragment = (HeartRateChartDayFragment) page(activity, 0);
        LineChart day = view(dayFragment, R.id.chart);
        // Two points means only the two readings from the last hours are drawn, not yesterday's.
        idleUntil(() -> values(day).size() == 2);

        // Page 1 already exists because the pager keeps the neighbour of the shown page.
        BarChart week = view(page(activity, 1), R.id.barChart);
        List<Float> bars = values(week);
        assertEquals(7, bars.size());
        assertEquals(66f, bars.get(bars.size() - 1), 0f);

        // Selecting the last bar is expected to move the day page to that bar's day, which is
        // checked against local midnight of the day before now.
        week.highlightValue(bars.size() - 1, 0);
        Calendar startOfYesterday = Calendar.getInstance();
        startOfYesterday.setTimeInMillis(now - DateUtils.DAY_IN_MILLIS);
        startOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
        startOfYesterday.set(Calendar.MINUTE, 0);
        startOfYesterday.set(Calendar.SECOND, 0);
        startOfYesterday.set(Calendar.MILLISECOND, 0);
        assertEquals(startOfYesterday.getTimeInMillis(), dayFragment.startMillis);
    }

    @Test
    public void heartRateMonthChartHasOneBarPerDay() throws Exception {
        cloud.stop();
        store("heartRate", "rate", 90, now - 2 * DateUtils.HOUR_IN_MILLIS);
        ChartsActivity activity = charts("heartRate");
        // The post queues the page change on the main looper, and idleUntil runs it; page 2 only
        // exists after that.
        activity.findViewById(R.id.viewpager).post(() -> ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2));
        idleUntil(() -> page(activity, 2) != null && page(activity, 2).getView() != null);
        BarChart month = view(page(activity, 2), R.id.barChart);
        List<Float> bars = values(month);
        // At least 28 because months have 28 to 31 days.
        assertTrue(bars.size() >= 28);
        assertTrue(bars.contains(90f));
    }

    @Test
    public void spo2AndPedometerWeekChartsAndHrvDayChart() throws Exception {
        cloud.stop();
        // Yesterday's single SpO2 reading, 96, should be the week chart's last bar.
        store("spo2", "spo2Percentage", 96, now - DateUtils.DAY_IN_MILLIS);
        store("pedometer", "steps", 300, now - DateUtils.DAY_IN_MILLIS);
        // Step counts are summed per day, so 300 and 200 should give the last bar 500; the
        // pedometer charts open under the accelerometer key.
        store("pedometer", "steps", 200, now - DateUtils.DAY_IN_MILLIS + 10);
        List<Float> spo2Week = values((BarChart) view(page(charts("spo2"), 1), R.id.barChart));
        assertEquals(96f, spo2Week.get(spo2Week.size() - 1), 0f);
        List<Float> stepsWeek = values((BarChart) view(page(charts("accelerometer"), 1), R.id.barChart));
        assertEquals(500f, stepsWeek.get(stepsWeek.size() - 1), 0f);

        // One bmdt row gives one point in each of the three HRV line charts: beatsMissed, variance
        // plotted as deltaT, and numBeats.
        ContentValues hrv = new ContentValues();
        hrv.put("insertTime", now - DateUtils.HOUR_IN_MILLIS);
        hrv.put("ringId", "R1");
        hrv.put("beatsMissed", 2);
        hrv.put("variance", 850);
        hrv.put("numBeats", 61);
        db().insert("bmdt", null, hrv);
        Fragment hrvDay = page(charts("hrv"), 0);
        idleUntil(() -> values((LineChart) view(hrvDay, R.id.numBeatsChart)).size() == 1);
        assertEquals(List.of(2f), values((LineChart) view(hrvDay, R.id.beatsMissedChart)));
        assertEquals(List.of(850f), values((LineChart) view(hrvDay, R.id.deltaTChart)));
        assertEquals(List.of(61f), values((LineChart) view(hrvDay, R.id.numBeatsChart)));
    }

    @Test
    public void hrvDayChartKeepsEachCloudValueAtItsTime() throws Exception {
        for (int i = 0; i < 2; i++) {
            JsonObject record = new JsonObject();
            record.addProperty("id", "v" + i);
            record.addProperty("ringId", "R1");
            record.addProperty("time", now - DateUtils.HOUR_IN_MILLIS + i);
            record.addProperty("userId", "u1");
            record.addProperty("beatsMissed", 2 + i);
            // Only the second record carries a variance, so the deltaT chart gets a single entry.
            if (i == 1) {
                record.addProperty("variance", 850);
            }
            cloud.addRecord("heartRateVar", record);
        }
        Fragment hrvDay = page(charts("hrv"), 0);
        idleUntil(() -> values((LineChart) view(hrvDay, R.id.beatsMissedChart)).size() == 2);
        // the first reading has no interval: the second's stays under the second time
        LineChart deltaT = view(hrvDay, R.id.deltaTChart);
        // X index 1 means the variance stays at the second reading's time rather than moving to
        // index 0.
        assertEquals(1, deltaT.getData().getDataSetByIndex(0).getYVals().get(0).getXIndex());
    }

    @Test
    public void remoteWeeklyHeartRateScreenTakesTheCloudsAnswer() throws Exception {
        // Turns on remote monitoring before the weekly screen starts, so the chart fills
        // asynchronously and the test waits for its data.
        new SessionManager().setPreferences(RuntimeEnvironment.getApplication(), "remoteRingMonitoring", "true");
        store("heartRate", "rate", 70, now - DateUtils.DAY_IN_MILLIS);
        Activity weekly = Robolectric.buildActivity(ChartsWeeklyActivity.class,
                new Intent().putExtra("parentFragment1", "heartRate")).setup().get();
        BarChart bars = (BarChart) weekly.findViewById(R.id.barChart);
        idleUntil(() -> bars.getData() != null);
        assertTrue(values(bars).contains(70f));
    }

    @Test
    public void weeklyActivityShowsHourlyStepSums() throws Exception {
        // Readings 90 and 80 minutes back: the assertions expect both in index 166 of 168 hourly
        // points (7 × 24), with nothing counted elsewhere, since the total is 100.
        store("pedometer", "steps", 40, now - 90 * 60000);
        store("pedometer", "steps", 60, now - 80 * 60000);
        Activity weekly = Robolectric.buildActivity(ChartsWeeklyActivity.class,
                new Intent().putExtra("parentFragment1", "accelerometer")).setup().get();
        // Read right after setup without idling, so this chart is already filled when the activity
        // starts.
        List<Float> hours = values((LineChart) weekly.findViewById(R.id.chart));
        assertEquals(168, hours.size());
        assertEquals(100f, hours.get(166), 0f);
        assertEquals(100f, hours.stream().reduce(0f, Float::sum), 0f);
    }

    @Test
    public void menuOpensTheDayWeekMonthAndYearScreensOfTheSensor() {
        int[] items = {R.id.action_day, R.id.action_week, R.id.action_month, R.id.action_year};
        List<Class<? extends Activity>> screens = List.of(ChartsDailyActivity.class, ChartsWeeklyActivity.class,
                ChartsMonthlyActivity.class, ChartsYearlyActivity.class);
        for (String sensor : new String[]{"heartRate", "spo2", "accelerometer"}) {
            ChartsActivity activity = charts(sensor);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertEquals(4, menu.size());
            for (int i = 0; i < items.length; i++) {
                activity.onOptionsItemSelected(menu.findItem(items[i]));
                // getNextStartedActivity removes the intent it returns, so each pass sees only the
                // screen its own selection started.
                Intent period = shadowOf(activity).getNextStartedActivity();
                assertEquals(screens.get(i).getName(), period.getComponent().getClassName());
                assertEquals(sensor, period.getStringExtra("parentFragment1"));
                // The started screen must also build and show its chart for the sensor it was
                // given.
                assertTrue(Robolectric.buildActivity(screens.get(i), period).setup().get().findViewById(R.id.chart) != null);
            }
        }
        RoboMenu hrvMenu = new RoboMenu(RuntimeEnvironment.getApplication());
        charts("hrv").onCreateOptionsMenu(hrvMenu);
        // The HRV screen adds no period items to its menu.
        assertEquals(0, hrvMenu.size());
    }

    @Test
    public void dailyActivityShowsTheSensorsChartAndPie() throws Exception {
        store("spo2", "spo2Percentage", 95, now - DateUtils.HOUR_IN_MILLIS);
        store("spo2", "spo2Percentage", 91, now - 30 * 60000);
        Activity daily = Robolectric.buildActivity(ChartsDailyActivity.class,
                new Intent().putExtra("parentFragment1", "spo2")).setup().get();
        // The two SpO2 readings from the last hour are expected in time order, and the pie chart
        // beside them must have data.
        assertEquals(List.of(95f, 91f), values((LineChart) daily.findViewById(R.id.chart)));
        assertTrue(((PieChart) daily.findViewById(R.id.chart2)).getData() != null);
    }
}
