/*
 * Draws a line chart of beats-missed counts, read either from the local SQLite table bmdt or from
 * a cloud query endpoint. The host activity's class sets the frequency in onCreateView, which also
 * reads the cloud base URL. onViewCreated then either fills the shared map from the database and
 * plots at once, or sends a Volley request whose onResponse fills the map and plots. plotGraph
 * asks getEntries and getLabels for points and x-axis labels built from the same frequency and
 * map, so their order and counts must stay aligned. The week view does not use the map; it sums
 * the table hour by hour instead.
 */
package com.dorbedex.app.omnytraq.service.heartRateVariance;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.HeartRateVariability;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.app.omnytraq.service.charts.ChartsDailyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsMonthlyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsWeeklyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsYearlyActivity;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HrvBmChartFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener {
    /**
     * Holds the most recently created instance; getInstance replaces it on every call.
     */
    private static HrvBmChartFragment hrvBmChartFragment = null;
    /**
     * Static, so a value set through setValue on one instance is seen by every instance.
     */
    public static String PARENT_FRAGMENT = "";
    LineChart lineChart = null;

    SessionManager manager = new SessionManager();

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private static final String TAG = "HrvBmChartFragment";


    private static final String TABLE_BM_DT = "bmdt";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_TIME = "insertTime";
    private static final String COL_BM = "beatsMissed";

    private static String cloudURL = null;
    private RequestQueue mQueue;

    /**
     * Beats-missed counts keyed by insert time in milliseconds, kept in insertion order. Filled
     * from the database or from the cloud response and read by plotGraph, so it stays null until
     * one of those has run.
     */
    Map<Long,Integer> map = null;

    private static long HOUR_IN_MILLIS = 60 * 60 * 1000;
    private static long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    private static long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    /**
     * 2629746000 ms is 365.2425 days divided by 12, the length of an average Gregorian month.
     */
    private static long MONTH_IN_MILLIS = 2629746000L;

    /**
     * Stays empty when the host is none of the four chart activities; getLabels and getEntries
     * then match no case and the chart gets no points.
     */
    private String frequency = "";

    /**
     * Builds a new fragment on each call rather than reusing the cached one.
     */
    public static HrvBmChartFragment getInstance() {
        hrvBmChartFragment = new HrvBmChartFragment();
        return hrvBmChartFragment;
    }
    public void setValue(String fragment)
    {
        PARENT_FRAGMENT = fragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getActivity() instanceof ChartsDailyActivity){
            frequency = "day";
        }else if(getActivity() instanceof ChartsWeeklyActivity){
            frequency = "week";
        }else if(getActivity() instanceof ChartsMonthlyActivity){
            frequency = "month";
        }else  if(getActivity() instanceof ChartsYearlyActivity){
            frequency = "year";
        }
        // cloudURL is static, so if reading the property fails it keeps the value from an earlier
        // instance, or null if no read has succeeded.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl",getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.linechart_fragment, null);
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lineChart = (LineChart) view.findViewById(R.id.chart);
        // Both branches fetch the 24 hours before now, whatever the frequency.
        long currentTime = System.currentTimeMillis();
        String remoteRing = manager.getPreferences(getActivity(), "remoteRingMonitoring");
        // Remote mode is on only when the stored preference equals "true", ignoring case; any
        // other value, or a missing one, reads the local table.
        if (remoteRing != null && remoteRing.equalsIgnoreCase("true")) {
            getFromCloud(currentTime - DAY_IN_MILLIS, currentTime);
        } else {
            // Arguments go in (to, from) order to match getAllPedometerValues' signature.
            map = getAllPedometerValues(currentTime, currentTime - DAY_IN_MILLIS);
            plotGraph();
        }
    }

    private void plotGraph() {
        // Time is taken again here, so the week view's hourly windows end at the moment of
        // plotting, not at the moment of fetching.
        long currentTime = System.currentTimeMillis();
        ArrayList<Entry> pedometerCount = getEntries(frequency, currentTime,map);
        LineDataSet set = new LineDataSet(pedometerCount, "Pedometer");
        // The leading 80 is the alpha byte, which gives a half-transparent line.
        set.setColor(Color.parseColor("#80404fbf"));
        set.setLineWidth(2f);
        set.setValueTextSize(12f);
        set.setValueTextColor(Color.parseColor("#626484"));
        set.setHighlightEnabled(true);
        set.setCircleRadius(1f);
        ArrayList<String> xVals = getLabels(frequency, currentTime,map);
        // In this chart API each Entry carries an x index into xVals, so entry i is drawn above
        // label i.
        LineData data = new LineData(xVals, set);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10f);
        lineChart.setData(data);
        lineChart.setDescription("");
        lineChart.animateXY(3000, 3000);
        // Only horizontal zoom is allowed, so the y range stays fixed.
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);

        //setting the default Legend Properties
        Legend legend = lineChart.getLegend();
        legend.setTextSize(10f);
        legend.setTextColor(Color.parseColor("#36313f"));
        YAxis yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.setTextSize(12f);
        yAxisLeft.setTextColor(Color.GRAY);
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setAxisLineColor(Color.BLACK);
        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setTextSize(12f);
        yAxisRight.setTextColor(Color.GRAY);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setAxisLineColor(Color.BLACK);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);
    }
    private ArrayList<String> getLabels(String frequency, long currentTime, Map<Long,Integer> map) {
        ArrayList<String> yAxisLabels = new ArrayList<String>();
        long time = currentTime;
        SimpleDateFormat fmt12 = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat hour = new SimpleDateFormat("E");
        switch (frequency) {
            case "day":
                Set<Long> keys = map.keySet();
                // Keys are read in the map's insertion order, and getEntries reads the values in
                // that same order, so label i names the time of entry i. For example, a row stored
                // at 14:05:09 gets the label "14:05:09".
                for(long key : keys) {
                    yAxisLabels.add(fmt12.format(new Date(key)));
                }
                break;
            case "week":
                // Starts as a single space, which no weekday name equals, so the first hour always
                // shows its day.
                String s = " ";
                // 167 hourly labels plus the one added after the loop give 168, one per hour of
                // the past week. A weekday name appears only where the day changes, and other
                // hours get a blank. For example, if now-167h is Monday 10:00, index 0 reads
                // "Mon", indexes 1 to 13 are blank, and index 14 (Tuesday 00:00) reads "Tue".
                for(int i=167;i>=1;--i){
                    if(s.equalsIgnoreCase(hour.format(new Date(time-(i*HOUR_IN_MILLIS))))){
                        yAxisLabels.add(" ");
                    } else{
                        yAxisLabels.add(hour.format(new Date(time-(i*HOUR_IN_MILLIS))));
                    }
                    s = hour.format(new Date(time-(i*HOUR_IN_MILLIS)));
                }
                // The current hour's label is written even when it repeats the previous day's
                // name.
                yAxisLabels.add(hour.format(new Date(time)));
                break;
            // Four and twelve fixed labels match the four and twelve entries that getEntries adds
            // for these cases.
            case "month":
                yAxisLabels.add("Week 1");
                yAxisLabels.add("Week 2");
                yAxisLabels.add("Week 3");
                yAxisLabels.add("Week 4");
                break;
            case "year":
                yAxisLabels.add("January");
                yAxisLabels.add("February");
                yAxisLabels.add("March");
                yAxisLabels.add("April");
                yAxisLabels.add("May");
                yAxisLabels.add("June");
                yAxisLabels.add("July");
                yAxisLabels.add("August");
                yAxisLabels.add("September");
                yAxisLabels.add("October");
                yAxisLabels.add("November");
                yAxisLabels.add("December");
                break;
        }

        return yAxisLabels;
    }

    private ArrayList<Entry> getEntries(String frequency, long currentTime, Map<Long,Integer> data) {
        ArrayList<Entry> temps = new ArrayList<Entry>();
        long time = currentTime;
        int i=0;
        switch (frequency) {
            case "day":
                Collection<Integer> keys = data.values();
                // A repeated time in the source has already collapsed into one map entry holding
                // the last value read, so it yields one point.
                for(int key : keys) {
                    temps.add(new Entry(key, i));
                    i++;
                }
                break;

            case "week":
                // j counts hours back from now. j=167 sums the window from now-168h to now-167h at
                // index 0, and j=1 sums now-2h to now-1h at index 166.
                for(int j=167; j>=1;--j){
                    if(i>166){
                        break;
                    } else{
                        temps.add(new Entry(getPedometerValue(time-((j+1)*HOUR_IN_MILLIS),time-(j*HOUR_IN_MILLIS)), i));
                        i++;
                    }
                }
                // The last hour, up to now, takes index 167, giving 168 entries to match the 168
                // week labels.
                temps.add(new Entry(getPedometerValue(time-(1*HOUR_IN_MILLIS), time), 167));
                break;

            case "month":
                temps.add(new Entry(400, 0));
                temps.add(new Entry(800, 1));
                temps.add(new Entry(600, 2));
                temps.add(new Entry(200, 3));
                break;

            case "year":
                temps.add(new Entry(400, 0));
                temps.add(new Entry(800, 1));
                temps.add(new Entry(600, 2));
                temps.add(new Entry(200, 3));
                temps.add(new Entry(180, 4));
                temps.add(new Entry(900, 5));
                temps.add(new Entry(400, 6));
                temps.add(new Entry(800, 7));
                temps.add(new Entry(600, 8));
                temps.add(new Entry(200, 9));
                temps.add(new Entry(180, 10));
                temps.add(new Entry(900, 11));
                break;
        }
        return temps;
    }

    /**
     * Sums beatsMissed across all rings for rows whose insertTime lies in [from, to], both ends
     * included by BETWEEN. Any exception is logged and 0 is returned. The database is opened and
     * closed on every call, so the week view opens it 168 times.
     */
    private int getPedometerValue(long from, long to) {
        int bmValue = 0;
        try {
            Cursor cursor;
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            String query = "SELECT SUM(" + COL_BM + ") " +
                    "FROM " + TABLE_BM_DT + " " +
                    "WHERE " + COL_TIME +
                    " BETWEEN " + from + " " +
                    "AND " + to;
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            bmValue = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching pedometer value from DB: " + e.getMessage());
        } finally {
            // Closes the db field, which this call has just set.
            if (db != null) {
                db.close();
            }
        }
        return bmValue;
    }

    /**
     * Parameters are (to, from), and the query uses from as its lower bound. Rows are limited to
     * the stored ringId, ordered by _id and stored as time to value. On any exception it returns
     * null rather than a partial map.
     */
    private Map<Long, Integer> getAllPedometerValues(long to, long from) {
        Map<Long,Integer> pedometer = null;
        try {
            Cursor cursor;
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            pedometer = new LinkedHashMap<Long, Integer>();
            String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
            String query = "SELECT "+COL_BM+", "+COL_TIME+" FROM " + TABLE_BM_DT +
                    " WHERE " +COL_RING_ID+" "+"= ?" +
                    " AND " + COL_TIME +
                    " BETWEEN " + from + " " +
                    "AND " + to +
                    " ORDER BY "+"_id ASC";
            // String.valueOf turns a null preference into the text "null", so a missing ringId
            // matches only rows holding that text.
            cursor = db.rawQuery(query, new String[]{String.valueOf(ringId)});
            cursor.moveToFirst();
            Log.i(TAG, "Pedometer count: " + cursor.getCount());
            SimpleDateFormat sdf = new SimpleDateFormat("H:m:s");
            int i=0;
            // The loop counts by getCount rather than by moveToNext's result. With zero rows it
            // does not run, and an empty map is returned.
            while (i < cursor.getCount()) {
                int pedometerValue = cursor.getInt(0);
                long time = cursor.getLong(1);
                // A repeated insertTime overwrites the earlier value but keeps the key's first
                // position.
                pedometer.put(time, pedometerValue);
                cursor.moveToNext();
                i++;
            }
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return pedometer;
    }

    private void getFromCloud(long from, long to) {
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
        // Bounds are epoch milliseconds, giving a URL of the form cloudURL +
        // "heartRateVar/<ringId>/query?from=<ms>&to=<ms>".
        String url = cloudURL + "heartRateVar/" + ringId + "/query?from=" + from + "&to=" + to;
        // This fragment serves as both the success listener and the error listener, so the result
        // arrives in onResponse or onErrorResponse.
        CustomJSONArrayRequest listRequest = new CustomJSONArrayRequest(Request.Method.GET, url, null, this, this);
        listRequest.setTag(TAG);
        mQueue.add(listRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(TAG, "Error fetching pedometer chart data from cloud: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONArray response) {
        Log.i(TAG, "Response length in pedometer Chart Frag: "+response.length());
        if (response != null) {
            // A fresh map replaces any earlier one, so only this response's points are drawn.
            map = new LinkedHashMap<Long, Integer>();
            for (int i=0;i<response.length();i++) {
                try{
                    // Each element is parsed on its own. A JSONException skips just that element,
                    // and a null result is ignored.
                    HeartRateVariability hrv = HeartRateVariability.fromJSONObject((JSONObject)response.get(i));
                    if(hrv!=null) {
                        map.put(hrv.getTime(), hrv.getBeatsMissed());
                    }
                }catch (JSONException e){
                    Log.i(TAG, "Error parsing beats missed chart data from cloud: " + e.getMessage() + "\n");
                    e.printStackTrace();
                }
            }
            // Runs even when every element failed, which draws an empty day chart.
            plotGraph();
        }
    }
}
