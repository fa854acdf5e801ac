/*
 * Draws a bar chart of the average heart rate for each day in a time range, which defaults to the
 * seven days ending now. onCreateView sets the range and chart type from the fragment arguments.
 * onViewCreated then either loads readings from the local SQLite heartRate table into map and
 * plots at once, or, when remote ring monitoring is on, asks the cloud for the range's readings
 * and plots in onResponse. Locally each bar's height comes from its own AVG query on the local
 * table; remotely it is the average of the day's readings in map. Tapping a bar turns its "MM/dd"
 * label back into day bounds and passes them to the hosting ChartsActivity.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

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
import com.dorbedex.app.omnytraq.msg.entities.HeartRate;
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

/**
 * The fragment is its own Volley listener, so getFromCloud passes this for both the success and
 * the error callback.
 */
public class HeartRateChartWeekFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener{

    /**
     * Starts as ChartType.WEEK or the argument value, and is set to "day" when a bar is tapped.
     */
    private String chartType = "";
    private static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000l;
    private static long HOUR_IN_MILLIS = 60 * 60 * 1000l;
    private static long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    private static long MONTH_IN_MILLIS = 2629746000L;

    /**
     * The half-open range walked one day at a time by getWeeklyLabels and getWeeklyEntries; both
     * loops also stop at the current time.
     */
    public long startMillis;
    public long endMillis;

    LineChart lineChart = null;
    BarChart barChart = null;

    SessionManager manager = new SessionManager();

    /**
     * Maps an insertTime timestamp to a rate, filled from the database or the cloud. It must not
     * be null when getWeeklyEntries runs, since that method reads its size.
     */
    Map<Long, Integer> map = null;
    /** Remote ring monitoring: the bars come from the cloud's readings in map. */
    private boolean remote;

    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_RATE = "rate";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_TIME = "insertTime";

    private String dataSetLabel = "456";
    /**
     * Lets setUserVisibleHint replot only after setUserVisibility(true); plotWeeklyGraph clears it
     * after every plot.
     */
    boolean userVisibility = false;
    /**
     * Static, so every instance shares the last URL read; getFromCloud uses it as the prefix of
     * the request URL.
     */
    private static String cloudURL;

    private RequestQueue mQueue;
    public static final String TAG = "OMNYTRAQ." + HeartRateChartWeekFragment.class.getSimpleName();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // default range: the last week up to now
        long currentTime = System.currentTimeMillis();
        startMillis = currentTime - WEEK_IN_MILLIS;
        endMillis = currentTime;

        // Arguments replace the default range only when startTime is present and non-zero; then
        // endTime, chartType and dataSetLabel are taken from them as well.
        if(getArguments() != null && getArguments().getLong("startTime") != 0) {
            startMillis = getArguments().getLong("startTime");
            endMillis = getArguments().getLong("endTime");
            chartType = getArguments().getString("chartType");
            dataSetLabel = getArguments().getString("dataSetLabel");
        }
        else {
            chartType = ChartType.WEEK.toString();
        }

        try {
            // On IOException the stack trace is printed and cloudURL keeps whatever value it had
            // before.
            cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.barchart_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lineChart = (LineChart) view.findViewById(R.id.chart);
        barChart = (BarChart) view.findViewById(R.id.barChart);

        // The stored preference string counts as enabled only when it equals "true", ignoring
        // case.
        String isRingMonitoringEnabled = manager.getPreferences(getActivity(), "remoteRingMonitoring");
        remote = isRingMonitoringEnabled != null && isRingMonitoringEnabled.equalsIgnoreCase("true");
        if(remote) {
            // Nothing is plotted until onResponse.
            getFromCloud(startMillis, endMillis);
        }
        else {
            // Arguments go end first, then start, to match the method signature.
            map = getAllHeartRateValue(endMillis, startMillis);
            plotGraph();
        }
    }

    private void plotGraph() {

        plotWeeklyGraph();
    }

    private void plotWeeklyGraph() {

        // Entries and labels come from the same loop over the range, so bar index i lines up with
        // label i. For example, a range from Monday 10:00 to the next Monday 10:00 gives seven
        // bars and seven labels.
        List<BarEntry> yVals1 = getWeeklyEntries();

        BarDataSet dataSet = new BarDataSet(yVals1, "Average Daily Heart Rate");
        // The leading 80 in the hex string is the alpha byte, so the bars are drawn
        // half-transparent.
        dataSet.setColor(Color.parseColor("#80404fbf"));

        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.parseColor("#FFFFFF"));

        dataSet.setHighlightEnabled(true);

        List<String> xVals1 = getWeeklyLabels();
        BarData data = new BarData(xVals1, dataSet);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10f);

        barChart.setData(data);
        barChart.setDescription("");
        barChart.animateXY(1000, 10);
        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);

        Legend l = barChart.getLegend();
        l.setTextSize(10f);
        l.setTextColor(Color.parseColor("#FFFFFF"));

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int i, Highlight highlight) {
                BarData barData = barChart.getData();
                // The entry's x index picks its "MM/dd" label, which the two helpers below turn
                // back into whole-day bounds.
                String xAxisValue = barData.getXVals().get(e.getXIndex());
                Log.i(TAG, "xAxisValue:: " + xAxisValue);
                chartType = "day";
                long start = getStartMillisFromDate(xAxisValue);
                long end = getEndMillisFromDate(xAxisValue);
                ChartsActivity chartsActivity = (ChartsActivity) getActivity();

                // Assumes the host activity is a ChartsActivity; any other host throws
                // ClassCastException on the cast above.
                chartsActivity.callDailyHRGraph(start, end);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // Left Y-axis
        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setTextSize(12f); // set the text size
        yAxis.setTextColor(Color.GRAY);
        yAxis.setDrawGridLines(false);
        yAxis.setAxisLineColor(Color.BLACK);

        // Right Y-axis
        YAxis yAxis1 = barChart.getAxisRight();
        yAxis1.setTextSize(12f);
        yAxis1.setTextColor(Color.GRAY);
        yAxis1.setDrawGridLines(false);
        yAxis1.setAxisLineColor(Color.BLACK);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);

        // Cleared after each plot, so a later visibility change replots only if
        // setUserVisibility(true) is called again.
        userVisibility = false;
    }

    public void setUserVisibility(boolean userVisibility) {
        this.userVisibility = userVisibility;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A replot needs both the system's visible hint and this fragment's own flag.
        if (isVisibleToUser && userVisibility) {
            plotWeeklyGraph();
        }
    }

    /**
     * Reads the 1-based month and the day from a "MM/dd" label and returns local midnight of that
     * date. The year is not in the label, so the current year is used, or the last one for a
     * month after the current one.
     */
    private long getStartMillisFromDate(String value) {
        StringTokenizer st = new StringTokenizer(value, "/");
        int month = Integer.parseInt(st.nextToken());
        int day = Integer.parseInt(st.nextToken());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // set year to last year when the label's month comes after the current month, as last
        // year's December days seen in January
        if(month - 1 > currentMonth) {
            year = year - 1;
        }

        // set up a date and time for the current date with the hours, minutes and second zeroed
        Calendar day1 = new GregorianCalendar(year, month-1, day, 0, 0, 0);

        // The GregorianCalendar field constructor leaves milliseconds at zero, so this is exactly
        // 00:00:00.000 local time.
        long startMillis = day1.getTime().getTime();

        return startMillis;
    }

    /**
     * Same label parsing and year rule as getStartMillisFromDate, but returns 23:59:59.000 local
     * time, one millisecond short of the 999 that getEndOfDay uses.
     */
    private long getEndMillisFromDate(String value) {
        StringTokenizer st = new StringTokenizer(value, "/");
        int month = Integer.parseInt(st.nextToken());
        int day = Integer.parseInt(st.nextToken());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // set year to last year when the label's month comes after the current month, as last
        // year's December days seen in January
        if(month - 1 > currentMonth) {
            year = year - 1;
        }

        // set up a date and time for the given date at the last second of the day
        Calendar day2 = new GregorianCalendar(year, month-1, day, 23, 59, 59);

        long endMillis = day2.getTime().getTime();

        return endMillis;
    }

    /**
     * Each label is "MM/dd" for the local date of a step instant, so a range that starts mid-day
     * still gets one label per day it steps through.
     */
    private List<String> getWeeklyLabels() {
        List<String> xVals1 = new ArrayList<String>();
        long start = startMillis;
        while(start < endMillis && start < System.currentTimeMillis()) {
            String dt2= new SimpleDateFormat("dd").format(new Date(start));
            xVals1.add(new SimpleDateFormat("MM").format(new Date(start)) + "/" + dt2);

            // increment the day by one
            start += DAY_IN_MILLIS;
        }

        return xVals1;
    }

    /**
     * Builds one bar per day step. Each bar's value is the average over the whole calendar day that
     * contains the step instant: of the local database, or remotely of the cloud's readings.
     */
    private List<BarEntry> getWeeklyEntries() {
        List<BarEntry> yVals1 = new ArrayList();

        // fill the line
        int count = 0;
        long start = startMillis;

        Log.i(TAG, "map.size() >>>>>> " + (map == null ? 0 : map.size()));

        while(start < endMillis && start < System.currentTimeMillis()) {

            // Rounding to day bounds makes every bar cover a full calendar day, even when
            // startMillis falls in the middle of one.
            long startOfDay = getStartOfDay(new Date(start));
            long end = getEndOfDay(new Date(start));
            // Arguments go end first, then start, as in getAvgHeartRateValue's signature.
            int avg = remote ? MathUtils.sumOrAverage(map, startOfDay, end, true) : getAvgHeartRateValue(end, startOfDay);
            Log.i(TAG, "avg:: " + avg);
            // The second argument is the x index and has to match the label at the same position
            // in getWeeklyLabels.
            yVals1.add(new BarEntry(avg, count));

            // increment the day by one
            start += DAY_IN_MILLIS;

            count++;
        }

        return yVals1;
    }

    /**
     * Returns the last millisecond of the given date in the default time zone, so a BETWEEN bound
     * on it includes every reading of that day.
     */
    public long getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date endOfDay = calendar.getTime();
        long endMillis = endOfDay.getTime();
        return endMillis;
    }

    /**
     * Returns local midnight of the given date, used as the inclusive lower bound of a day's
     * query.
     */
    public long getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date endOfDay = calendar.getTime();
        long endMillis = endOfDay.getTime();
        return endMillis;
    }

    /**
     * Returns the selected ring's readings inside [start, end], keyed by insertTime in _id order.
     * If two rows share a timestamp, the later rate replaces the earlier one but keeps its first
     * position. Returns null if anything throws.
     */
    private Map<Long, Integer> getAllHeartRateValue(long end, long start) {
        Cursor cursor = null;
        Map<Long, Integer> tempMap = null;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();

            tempMap = new LinkedHashMap<Long, Integer>();

            String selectedRingId = null;
            String selectQuery ="";
            // The ring id comes from the "ringId" preference, or from "associatedRingId" when that
            // one is null or empty.
            selectedRingId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");

            if(selectedRingId == null || selectedRingId.isEmpty()) {
                selectedRingId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
            }

            // Get all heart rate values of the ring within the given time range
            selectQuery = "SELECT " + COL_RATE + ", " + COL_TIME + " FROM " + TABLE_HEART_RATE + " WHERE " + COL_RING_ID + " = ? AND " + COL_TIME + " BETWEEN " + start + " AND " + end + " ORDER BY _id ASC" ;

            // The ring id is bound as a parameter. If both preferences are null, String.valueOf
            // gives the text "null", which the query then matches.
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(selectedRingId)});
            int totalRows = cursor.getCount();
            cursor.moveToFirst();
            // The loop runs for the row count reported by the cursor and moves forward by hand
            // after each row.
            for(int count = 0; count < totalRows; count++) {
                int rate = cursor.getInt(0);

                long time = cursor.getLong(1);
                tempMap.put(time, rate);
                cursor.moveToNext();
            }

            Log.i(TAG, "total rows returned: " + tempMap.size());

            cursor.close();
        } catch (Exception e){
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            return null;
        } finally {
            // Each call closes its own use of the shared helper's connection.
            if (db != null) {
                db.close();
            }
        }
        return tempMap;
    }

    /**
     * Uses the same ring-id lookup as getAllHeartRateValue, but lets SQLite average the rates
     * inside [start, end]. getInt cuts off the fraction of the average, so 72.6 becomes 72.
     */
    private int getAvgHeartRateValue(long end, long start) {
        Cursor cursor = null;
        int avg = 0;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();

            String selectedRingId = null;
            String selectQuery ="";
            selectedRingId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");

            if(selectedRingId == null || selectedRingId.isEmpty()) {
                selectedRingId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
            }

            // Get the average heart rate of the ring within the given time range
            selectQuery = "SELECT AVG(" + COL_RATE + ") FROM " + TABLE_HEART_RATE + " WHERE " + COL_RING_ID + " = ? AND " + COL_TIME + " BETWEEN " + start + " AND " + end + " ORDER BY _id ASC" ;

            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(selectedRingId)});
            cursor.moveToFirst();

            Log.i(TAG, "Avg HR between " + new Date(end) + " and " + new Date(start) + " is " + cursor.getInt(0));

            avg = cursor.getInt(0);

            cursor.close();
        } catch (Exception e){
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            // Any failure becomes 0, so that day's bar is drawn at zero height.
            return 0;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return avg;
    }

    private void getFromCloud(long startMillis1, long endMillis1) {
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();

        String ringId = null;

        ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");

        if(ringId == null || ringId.isEmpty()) {
            ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
        }

        // The request URL is cloudURL + "heartRate/" + ringId + "/query?from=" + start + "&to=" +
        // end, with both times in epoch milliseconds.
        String url = cloudURL + "heartRate/"+ ringId + "/query?from=" + startMillis1 + "&to=" + endMillis1;

        CustomJSONArrayRequest request = new CustomJSONArrayRequest(Request.Method.GET, url, null, this, this);
        // Volley needs a tag to tag the requests for cancelling/flushing them as per their tag
        request.setTag(TAG);
        // The request runs asynchronously; the result arrives later in onResponse or
        // onErrorResponse.
        mQueue.add(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request is only logged, so no chart is drawn for it.
        Log.i(TAG, "Error fetching heart rate chart data from cloud: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONArray o) {
        Log.i(TAG, "Response length in Heart Rate Chart Frag: " + o.length());
        if(o != null) {
            // Each response replaces map with a new insertion-ordered map, so nothing from earlier
            // loads carries over.
            map = new LinkedHashMap<Long, Integer>();
            // iterate over the JSONArray and process each JSONObject in turn
            for(int i = 0; i < o.length(); i++) {
                try {
                    // An element that fails to parse is logged and skipped, and one that parses to
                    // null is dropped; the rest of the array is still processed.
                    HeartRate heartRate = HeartRate.fromJSONObject((JSONObject) o.get(i));
                    if (heartRate != null) {
                        map.put(heartRate.getTime(), heartRate.getHeartRate());
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "Error parsing heart rate chart data from cloud: "
                            + e.getMessage() + "\n");
                    e.printStackTrace();
                }
            }

            // The plot happens once every element has been read.
            plotWeeklyGraph();
        }
    }
}
