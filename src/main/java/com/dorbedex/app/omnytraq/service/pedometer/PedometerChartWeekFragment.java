/*
 * Draws a bar chart of total pedometer steps per day over a time window, one bar per day from the
 * window's start to its end or the present, whichever comes first. The window defaults to the last
 * seven days and can be replaced by fragment arguments. Once the view exists, readings come either
 * from the local SQLite pedometer table or, when remote monitoring is on, from a cloud query for the
 * window whose Volley callbacks land back here and trigger a replot. Tapping a bar turns its
 * "MM/dd" label back into that day's bounds and asks the host ChartsActivity to show the daily graph.
 */
package com.dorbedex.app.omnytraq.service.pedometer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.ChartType;
import com.dorbedex.app.omnytraq.msg.entities.Pedometer;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.app.omnytraq.service.charts.ChartsActivity;
import com.dorbedex.util.FileUtil;
import com.dorbedex.util.MathUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedometerChartWeekFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener {

    public static final String TAG = "OMNYTRAQ."+PedometerChartWeekFragment.class.getSimpleName();
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_RATE = "rate";
    private static final String COL_TIME = "insertTime";
    private static long MONTH_IN_MILLIS = 2629746000L;
    /**
     * Computed in int arithmetic: 7 × 86,400,000 = 604,800,000 ms, which stays within int range.
     */
    private static long WEEK_IN_MILLIS = 86400000 * 7;
    private static long HOUR_IN_MILLIS = 3600000L;
    private static long DAY_IN_MILLIS = 86400000;

    /**
     * Window bounds in epoch milliseconds; the loops that build bars and labels step through them
     * one day at a time.
     */
    public long startMillis;
    public long endMillis;
    private String chartType = "";

    LineChart lineChart = null;
    BarChart barChart = null;
    SessionManager manager = new SessionManager();
    private RequestQueue mQueue;
    /**
     * Static, so it is shared by every instance and keeps its last value (null if never set) when
     * the property read fails.
     */
    private static String cloudURL;


    /**
     * Raw readings keyed by insert time, filled either from SQLite or from the cloud response.
     */
    Map<Long, Integer> map = null;
    /** Remote ring monitoring: the bars come from the cloud's readings in map. */
    private boolean remote;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private String dataSetLabel = "456";
    /**
     * One-shot flag: plotWeeklyGraph clears it, so each setUserVisibility(true) allows at most one
     * replot when the fragment becomes visible.
     */
    boolean userVisibility = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Default window is the 7 × 24 hours ending now; it applies when there are no arguments or
        // when startTime is 0.
        long currentTime = System.currentTimeMillis();
        startMillis = currentTime - WEEK_IN_MILLIS;
        endMillis = currentTime;

        if (getArguments() != null && getArguments().getLong("startTime") != 0) {
            startMillis = getArguments().getLong("startTime");
            endMillis = getArguments().getLong("endTime");
            chartType = getArguments().getString("chartType");
            // Arguments replace chartType and dataSetLabel together with the bounds; without
            // arguments chartType becomes WEEK.
            dataSetLabel = getArguments().getString("dataSetLabel");

        }else
            chartType = ChartType.WEEK.toString();

        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
        } catch (IOException exc){
            exc.printStackTrace();
        }

        View view = layoutInflater.inflate(R.layout.barchart_fragment, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lineChart = (LineChart) view.findViewById(R.id.chart);
        barChart = (BarChart) view.findViewById(R.id.barChart);

        // Only the string "true", in any case, selects the cloud path; a missing preference falls
        // back to local data.
        String useCloud = manager.getPreferences(getActivity(), "remoteRingMonitoring");


        remote = useCloud !=null && useCloud.equalsIgnoreCase("true");
        if (remote) {
            getFromCloud(startMillis, endMillis);

        } else {

            // populate pedometer values from sqlite DB
            map = getAllPedometerValues(endMillis, startMillis);

            // Runs synchronously after the local read; on the cloud path plotting waits for
            // onResponse.
            plotGraph();

        }
    }

    private void plotGraph() {
        plotWeeklyGraph();
    }

    private void plotWeeklyGraph() {

        List<BarEntry> barValues = getWeeklyEntries();

        // Bars come from getWeeklyEntries, which sums steps per day straight from the pedometer
        // table, or remotely from the cloud's readings in the map.
        BarDataSet barDataSet = new BarDataSet(barValues, "Total Steps");
        barDataSet.setColor(Color.parseColor("#80404fbf"));
        barDataSet.setValueTextSize(12f);
        barDataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
        barDataSet.setHighlightEnabled(true);



        List<String> xVals = getWeeklyLabels();

        // Labels and entries are matched by index: both loops use the same start, step and stop
        // tests, so bar i carries label i.
        BarData data = new BarData(xVals, barDataSet);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10f);

        barChart.setData(data);
        barChart.setDescription("");
        barChart.animateXY(1000, 10);

        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);


        Legend legend = barChart.getLegend();
        legend.setTextSize(10f);
        legend.setTextColor(Color.parseColor("#FFFFFF"));

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

                BarData barData = (BarData) barChart.getData();
                // The entry's x index selects its "MM/dd" label, which is the only route from a
                // tapped bar back to a calendar day.
                String xAxisValue = barData.getXVals().get(e.getXIndex());
                Log.i(TAG,"xAxisValue:: "+xAxisValue);

                chartType = "day";

                long startTime = getStartMillisFromDate(xAxisValue);
                long endTime = getEndMillisFromDate(xAxisValue);

                ((ChartsActivity) getActivity()).callDailyPedometerGraph(startTime, endTime);
            }

            @Override
            public void onNothingSelected() {

            }
        });


        YAxis yl = barChart.getAxisLeft();

        yl.setTextSize(12f);
        yl.setTextColor(Color.GRAY);
        yl.setDrawGridLines(false);
        yl.setAxisLineColor(Color.BLACK);

        // Despite its name this is the right-hand axis, styled the same as the left one.
        YAxis leftAxis = barChart.getAxisRight();
        leftAxis.setTextSize(12f);
        leftAxis.setTextColor(Color.GRAY);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.BLACK);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setTextSize(12f);

        userVisibility = false;

    }

    public void setUserVisibility(boolean visibility) {
        this.userVisibility = visibility;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Replots only when the page becomes visible and setUserVisibility(true) has been called
        // since the last plot.
        if (visible && userVisibility) {
            plotWeeklyGraph();
        }
    }

    /**
     * Parses an "MM/dd" label into midnight local time of that day, taking the current year. On
     * the third of January a label "12/30" gives month 12 and day 30, so the year is reduced by
     * one and the result is midnight on the 30th of December of the previous year.
     */
    private long getStartMillisFromDate(String xAxisValue) {
        int month;
        int date;
        StringTokenizer st = new StringTokenizer(xAxisValue, "/");
        // A label without a "/" or with non-numeric parts throws here, since neither the tokenizer
        // nor the parse is guarded.
        month = Integer.parseInt(st.nextToken());
        date = Integer.parseInt(st.nextToken());

        int year = Calendar.getInstance().get(Calendar.YEAR);

        int thisMonth = Calendar.getInstance().get(java.util.Calendar.MONTH);

        // In January a December label belongs to the previous year
        if (month - 1 > thisMonth) {
            year = year - 1;
        }

        // GregorianCalendar months are zero-based, hence month - 1.
        Date startDate = new GregorianCalendar(year, month - 1, date, 0, 0, 0).getTime();
        return startDate.getTime();
    }

    /**
     * Same parsing and year rule as getStartMillisFromDate, but returns 23:59:59 of the day; this
     * constructor leaves milliseconds at zero, unlike getEndOfDay, which sets 999.
     */
    private long getEndMillisFromDate(String xAxisValue) {
        int month;
        int date;
        StringTokenizer st = new StringTokenizer(xAxisValue, "/");
        month = Integer.parseInt(st.nextToken());
        date = Integer.parseInt(st.nextToken());

        int year = Calendar.getInstance().get(Calendar.YEAR);

        int thisMonth = Calendar.getInstance().get(java.util.Calendar.MONTH);

        // In January a December label belongs to the previous year
        if (month - 1 > thisMonth) {
            year = year - 1;
        }

        Date startDate = new GregorianCalendar(year, month - 1, date, 23, 59, 59).getTime();
        return startDate.getTime();

    }

    private List<String> getWeeklyLabels() {
        List<String> labels = new ArrayList();
        // Stops at endMillis or at the current time, whichever comes first, so no label is made
        // for future days; with the default window this yields seven labels, the first at now
        // minus seven days.
        for (long index = startMillis; index < endMillis && index < System.currentTimeMillis(); index = index + DAY_IN_MILLIS) {
            // SimpleDateFormat uses the default time zone, the same zone Calendar uses when the
            // label is parsed back.
            String date = new SimpleDateFormat("dd").format(new Date(index));
            String month = new SimpleDateFormat("MM").format(new Date(index));
            labels.add(month + "/" + date);
        }

        return labels;
    }

    /**
     * Builds one bar per day with the same loop bounds as getWeeklyLabels; each bar's value is the
     * step sum over that index's full local calendar day, found by one SQL query per day or,
     * remotely, in the cloud's readings.
     */
    private List<BarEntry> getWeeklyEntries() {
        long startTime, endTime;

        List<BarEntry> barValues = new ArrayList<>();

        long index = startMillis;
        int i = 0;
        while (index < endMillis && index < System.currentTimeMillis()) {

            // Snapping to the day's start and end makes the time of day of index irrelevant, so a
            // window starting mid-afternoon still sums whole days.
            startTime = getStartOfDay((new Date(index)));
            endTime = getEndOfDay((new Date(index)));
            int avg = remote ? MathUtils.sumOrAverage(map, startTime, endTime, false) : getTotalSteps(endTime, startTime);
            Log.i(TAG,"avg:: "+avg);

            barValues.add(new BarEntry(avg, i));

            // increase index 1 day
            index = index + DAY_IN_MILLIS;
            i++;
        }

        return barValues;
    }

    /**
     * Returns the last millisecond, 23:59:59.999, of the local day containing date.
     */
    public long getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime().getTime();
    }

    /**
     * Returns local midnight, 00:00:00.000, of the day containing date.
     */
    public long getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Reads every pedometer row for the session's ring between the bounds and returns it as time →
     * steps. It returns null on any exception.
     */
    private Map<Long, Integer> getAllPedometerValues(long endMillis, long startMillis) {

        Map<Long, Integer> map = null;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();

            // LinkedHashMap keeps rows in _id order; a repeated insertTime overwrites the value
            // but keeps the key's first position.
            map = new LinkedHashMap<>();

            // Fetch ringId from session
            String ringId = manager.getPreferences(getActivity().getApplicationContext(), COL_RING_ID);
            if (ringId == null || ringId.isEmpty()) {
                ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
            }

            // BETWEEN is inclusive at both ends; the bounds are concatenated as numbers while the
            // ring id is bound as a parameter.
            final String SQL = "SELECT steps, insertTime FROM pedometer WHERE ringId = ? AND insertTime BETWEEN " + startMillis + " AND " + endMillis + " ORDER BY _id ASC";
            Cursor cursor = db.rawQuery(SQL, new String[]{String.valueOf(ringId)});
            cursor.moveToFirst();

            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
                int rate = cursor.getInt(0);
                long time = cursor.getLong(1);
                map.put(time, rate);
                cursor.moveToNext();
            }
            Log.i(TAG, "total rows returned: " + map.size());
            cursor.close();

        } catch (Exception exc) {
            Log.w(TAG, "Exception fetching from DB: " + exc.getMessage());
            return null;
        } finally {
            // Each read closes its own use of the shared helper's connection.
            if (db != null) {
                db.close();
            }
        }
        return map;
    }

    /**
     * Returns the SUM of steps for the ring in the inclusive range, read from the single aggregate
     * row; any exception is logged and counts as 0 steps for that bar.
     */
    private int getTotalSteps(long endTime, long startTime) {
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();

            String ringId = manager.getPreferences(getActivity().getApplicationContext(), COL_RING_ID);

            if (ringId == null || ringId.isEmpty()) {
                ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
            }
            final String SQL = "SELECT SUM(steps) FROM pedometer WHERE ringId = ? AND insertTime BETWEEN " + startTime + " AND " + endTime + " ORDER BY _id ASC";
            Cursor cursor = db.rawQuery(SQL, new String[]{String.valueOf(ringId)});
            cursor.moveToFirst();
            Log.i(TAG, "Total Steps between " + new Date(endTime) + " and " + new Date(startTime) + " is " + cursor.getInt(0));
            int rate = cursor.getInt(0);
            cursor.close();
            return rate;
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            return 0;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void getFromCloud(long startTime, long endTime)  {

        // Uses the shared Volley queue; results arrive through onResponse or onErrorResponse on
        // this fragment.
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();

        // Fetch ringId from session
        String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
        if (ringId == null || ringId.isEmpty()) {
            ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
        }

        // cloudURL is joined as is, so it must already end with the separator expected before
        // "pedometer/".
        String url = cloudURL + "pedometer/" + ringId + "/query?from=" + startTime + "&to=" + endTime;

        CustomJSONArrayRequest request = new CustomJSONArrayRequest(Request.Method.GET, url, null, this, this);
        // The tag lets requests from this fragment be found or cancelled in the queue by TAG.
        request.setTag(TAG);
        mQueue.add(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures are only logged; no chart is drawn on this path.
        Log.i(TAG, "Error fetching Pedometer chart data from cloud: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONArray response) {

        Log.i(TAG, "Response length in Pedometer Chart Frag: " + response.length());

        if (response != null) {
            map = new LinkedHashMap<>();

            // Each element is parsed on its own: an element that fails JSON parsing is logged and
            // skipped, and a null Pedometer is ignored, so one bad element does not drop the rest.
            for (int i = 0; i < response.length(); i++) {
                try {
                    Pedometer pedometer = Pedometer.fromJSONObject((JSONObject) response.get(i));
                    if (pedometer != null) {
                        map.put(pedometer.getTime(), pedometer.getSteps());
                    }

                } catch (JSONException e) {
                    Log.i(TAG, "Error parsing pedometer chart data from cloud: " + e.getMessage() + "\n");
                    e.printStackTrace();
                }
            }

            // Replots after the cloud readings are stored in map.
            plotWeeklyGraph();
        }
    }
}
