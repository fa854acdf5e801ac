/*
 * Shows one bar per calendar day, holding the daily average heart rate over a time window. The
 * readings come either from the local SQLite heartRate table or from a cloud query. onCreateView
 * sets the window and the cloud base URL, and onViewCreated picks the source. Both sources fill
 * the shared map of reading time to rate, which plotMonthlyGraph turns into bars. Cloud data
 * arrives asynchronously through the Volley listener methods, which rebuild the map and redraw;
 * tapping a bar turns its "MM/dd" label back into a day range and asks the host ChartsActivity to
 * show that day.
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
 * Acts as its own Volley success and error listener, so every cloud request it queues reports back
 * to onResponse or onErrorResponse on this instance.
 */
public class HeartRateChartMonthFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener{

    LineChart lineChart = null;
    BarChart barChart = null;

    SessionManager manager = new SessionManager();

    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private static final String COL_TIME = "insertTime" ;
    private static final String COL_RATE = "rate";

    private static final String COL_RING_ID = "ringId";
    private static final String TABLE_HEART_RATE = "heartRate";


    /**
     * Maps reading time in epoch millis to heart rate. LinkedHashMap keeps insertion order, and a
     * repeated timestamp keeps only the last rate put. Each load replaces the whole map rather
     * than merging into it.
     */
    Map<Long, Integer> map = null;

    /**
     * Both the label loop and the entry loop read this window, so bar i and label i always
     * describe the same day.
     */
    public long startMillis;
    public long endMillis;

    private String chartType ="";
    private String dataSetLabel ="456";

    /**
     * Static, so every instance shares the last base URL read in onCreateView; getFromCloud needs
     * onCreateView to have run first.
     */
    private static String cloudURL;
    private RequestQueue mQueue;

    public static final String TAG = "OMNYTRAQ..HeartRateChartMonthFragment";

    private static long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * 2629746000 ms divided by DAY_IN_MILLIS is about 30.44 days, so the default window, stepped
     * one day at a time up to now, yields 31 bars.
     */
    private static long MONTH_IN_MILLIS = 2629746000L;
    private static long WEEK_IN_MILLIS = 1000 * 60 * 60 * 24 * 7;
    private static long HOUR_IN_MILLIS = 1000 * 60 * 60;

    /**
     * Arms a single redraw from setUserVisibleHint: setUserVisibility(true) sets it, and
     * plotMonthlyGraph clears it at its end.
     */
    boolean userVisibility = false;

    public void setUserVisibility(boolean flag){
        userVisibility = flag;
    }


    public HeartRateChartMonthFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This default window ends now and is kept when there are no arguments or startTime is
        // zero.
        startMillis = System.currentTimeMillis() - MONTH_IN_MILLIS;
        endMillis = System.currentTimeMillis();

        // getLong returns 0 for a missing key, so a bundle without startTime keeps the defaults
        // and chartType falls back to WEEK.
        if(getArguments() != null && getArguments().getLong("startTime") != 0){
            startMillis = getArguments().getLong("startTime");
            endMillis = getArguments().getLong("endTime");
            chartType = getArguments().getString("chartType");
            dataSetLabel = getArguments().getString("dataSetLabel");

            Log.i(TAG, "startMillis:: >> " + startMillis);
            Log.i(TAG, "endMillis:: >> " + endMillis);
            Log.i(TAG, "chartType:: >> " + chartType);
            Log.i(TAG, "dataSetLabel:: >> " + dataSetLabel);
        }else{
            chartType = ChartType.WEEK.toString();
        }

        // If the property cannot be read, only the stack trace is printed and cloudURL keeps its
        // earlier static value, which is null on first use.
        try {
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

        // get from the cloud, if required
        String remoteRingMonitoring = manager.getPreferences(getActivity(), "remoteRingMonitoring");
        // With remote monitoring on, the window is requested and onResponse plots it.
        if(remoteRingMonitoring != null && remoteRingMonitoring.equalsIgnoreCase("true")) {
            getFromCloud(startMillis, endMillis);
        }else {
            // The helper takes the end first and then the start, matching its own parameter order.
            map = getAllHeartRateValue(endMillis, startMillis);
            plotGraph();
        }

    }

    /**
     * An empty local map, or a failed read, triggers one cloud request for the whole window, yet
     * drawing continues at once with zero bars, and onResponse redraws when data arrives.
     */
    private void plotGraph() {
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        if(map !=null && map.size()==0) {
            getFromCloud(startMillis, endMillis);
        }
        plotMonthlyGraph();
    }


    /**
     * Precondition: map must already be set, since getMonthlyEntries iterates its keys.
     */
    private void plotMonthlyGraph() {

        List<BarEntry> entries = getMonthlyEntries();
        BarDataSet dataset = new BarDataSet(entries, dataSetLabel);
        dataset.setColor(Color.parseColor("#80404fbf"));
        dataset.setValueTextSize(12f);

        dataset.setValueTextColor(Color.parseColor("#626484"));

        dataset.setHighlightEnabled(true);
        // Labels come from the same day loop as the entries, so label i names the day of entry i.
        List<String> labels = getMonthlyLabels();


        BarData data = new BarData(labels, dataset);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10f);

        barChart.setData(data);
        barChart.setDescription("");
        barChart.animateXY(3000, 3000);

        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);

        Legend legend = barChart.getLegend();
        legend.setTextSize(10f);
        legend.setTextColor(Color.parseColor("#36313f"));

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // The entry's x index picks its label, such as "03/07", which is parsed back into
                // that day's bounds.
                String xAxisValue = ((BarData) barChart.getData()).getXVals().get(e.getXIndex());
                Log.i(TAG, "xAxisValue:: " + xAxisValue);

                chartType = "day";
                // The range runs from 00:00:00 to 23:59:59 of the labelled day. The host activity
                // is cast to ChartsActivity to open the daily graph for that range.
                long startMillisFromDate = getStartMillisFromDate(xAxisValue);
                long endMillisFromDate = getEndMillisFromDate(xAxisValue);
                ((ChartsActivity) getActivity()).callDailyHRGraph(startMillisFromDate, endMillisFromDate);
            }

            @Override
            public void onNothingSelected() {

            }
        });


        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setTextSize(12f);
        leftAxis.setTextColor(Color.GRAY);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.BLACK);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setTextSize(12f);
        rightAxis.setTextColor(Color.GRAY);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisLineColor(Color.BLACK);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);

        // Disarms the single redraw so later visibility changes do nothing until
        // setUserVisibility(true) is called again.
        userVisibility = false;
    }


    /**
     * Redraws only when the fragment becomes visible and setUserVisibility(true) has been called
     * since the last plot.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are currently visible
        if (isVisibleToUser && userVisibility) {
            plotMonthlyGraph();
        }
    }

    /**
     * Turns a "MM/dd" label into local midnight of that day. For "03/07", month 3 and date 7 give
     * GregorianCalendar(year, 2, 7, 0, 0, 0), because Calendar months start at zero. A label
     * without two numeric parts throws from nextToken or parseInt.
     */
    private long getStartMillisFromDate(String xAxisValue) {
        StringTokenizer tokenizer = new StringTokenizer(xAxisValue,"/");

        int month = Integer.parseInt(tokenizer.nextToken());
        int date = Integer.parseInt(tokenizer.nextToken());

        int yearCurr = Calendar.getInstance().get(Calendar.YEAR);

        // a December label seen in January belongs to the previous year
        int monthCurr = Calendar.getInstance().get(Calendar.MONTH);
        // For example, "12/30" tapped in January maps to December 30 of the previous year.
        if(month - 1 > monthCurr)
            yearCurr--;

        Date date1 = new GregorianCalendar(yearCurr, month-1, date, 0, 0, 0).getTime();

        return date1.getTime();
    }


    /**
     * Parses the label the same way as getStartMillisFromDate, but returns 23:59:59 of the day
     * with milliseconds at zero, unlike getEndOfDay's .999.
     */
    private long getEndMillisFromDate(String xAxisValue) {
        StringTokenizer tokenizer = new StringTokenizer(xAxisValue,"/");

        int month = Integer.parseInt(tokenizer.nextToken());
        int date = Integer.parseInt(tokenizer.nextToken());

        int yearCurr = Calendar.getInstance().get(Calendar.YEAR);

        // a December label seen in January belongs to the previous year
        int monthCurr = Calendar.getInstance().get(Calendar.MONTH);
        if(month - 1 > monthCurr)
            yearCurr--;

        Date date1 = new GregorianCalendar(yearCurr, month-1, date, 23, 59, 59).getTime();

        return date1.getTime();
    }

    /**
     * Builds one "MM/dd" label per DAY_IN_MILLIS step from startMillis, stopping at endMillis or
     * now, whichever comes first, so future days get no label.
     */
    private List<String> getMonthlyLabels() {
        List<String> labels = new ArrayList<>();

        long startMillisArg = startMillis;

        long endMillisArg = endMillis;

        for(long start = startMillisArg; start < endMillisArg && start < System.currentTimeMillis(); start+=DAY_IN_MILLIS){

            // Fresh formatters use the default time zone, the same one getStartOfDay and
            // getEndOfDay use, so labels and day buckets agree.
            String dateOfMonth = "" + new SimpleDateFormat("dd").format(new Date(start));
            String month = "" + new SimpleDateFormat("MM").format(new Date(start));

            labels.add(month+"/"+dateOfMonth);
        }

        return labels;
    }

    /**
     * For each day step, averages every reading whose timestamp falls between that day's first and
     * last millisecond and adds a bar at the next index. A day with no readings gets a zero bar,
     * so entries stay aligned with getMonthlyLabels.
     */
    private List<BarEntry> getMonthlyEntries() {
        List<BarEntry> entries = new ArrayList<>();

        int index = 0;
        long startMillisArg = startMillis;

        long endMillisArg = endMillis;

        for(long start = startMillisArg; start < endMillisArg && start < System.currentTimeMillis(); start+=DAY_IN_MILLIS){

            // These locals shadow the window fields inside the loop and hold the current calendar
            // day's bounds.
            long startMillis = getStartOfDay(new Date(start));
            long endMillis = getEndOfDay(new Date(start));

            // The whole map is scanned once per day, so the cost grows with days times readings.
            Map<Long, Integer> temp = new LinkedHashMap<>();
            for(long l : map.keySet()){
                if(l >= startMillis && l <= endMillis)
                    temp.put(l, map.get(l));
            }

            int count = null != temp ? temp.size() : 0;
            int sum = 0;
            for(int i : temp.values()){
                sum += i;
            }

            // The division is in int, so rates of 70 and 71 give 141/2 = 70, stored as 70.0. A
            // zero sum leaves avg at zero.
            float avg = 0;
            if(sum > 0 && temp.values().size() > 0)
                avg = sum/temp.values().size();

            // index counts bars from 0, matching the label positions.
            entries.add(new BarEntry(avg, index++));

            Log.i(TAG, startMillis +" :: " + avg + " :: " + count);
        }

        return entries;
    }

    /**
     * Gives the same calendar day as date, at 23:59:59.999 in the default time zone, used as the
     * inclusive upper bound of a day.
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
     * Gives 00:00:00.000 of date's calendar day, used as the inclusive lower bound of a day.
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
     * Reads rate and insertTime for the current ring inside the window, using the "ringId"
     * preference or "associatedRingId" when that is null or empty. Any exception returns null
     * instead of a partial map, and the database is closed in finally either way.
     */
    private Map<Long, Integer> getAllHeartRateValue(long endMillis, long startMillis) {
        Map<Long, Integer> map = null;
        Cursor cursor;

        String query ="";
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();

            map = new LinkedHashMap<>();

            String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");

            if(ringId == null || ringId.isEmpty())
                ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");

            // The window bounds are written into the SQL as numbers, while the ring id is bound as
            // a parameter. Ordering by _id means a later row with an equal insertTime replaces the
            // earlier one in the map.
            query = "SELECT "+ COL_RATE + ", " + COL_TIME
                    + " FROM " + TABLE_HEART_RATE
                    + " WHERE " + COL_RING_ID + " = ?"
                    + " AND " + COL_TIME + " BETWEEN " + startMillis + " AND " + endMillis // ( >=  AND <= )
                    + " ORDER BY _id ASC";

            cursor = db.rawQuery(query, new String[]{String.valueOf(ringId)});

            // Move to first row
            cursor.moveToFirst();

            SimpleDateFormat format = new SimpleDateFormat("H:m:s");

            // With zero rows the loop is skipped and an empty map is returned, which makes
            // plotGraph ask the cloud.
            int rows = cursor.getCount();

            int val;
            long millis;
            for(int i=0; i<rows; i++) {
                // Column 0 is rate and column 1 is insertTime, following the SELECT order.
                val = cursor.getInt(0);
                millis = cursor.getLong(1);
                map.put(millis, val);

                cursor.moveToNext();
            }

            Log.i(TAG, "total rows returned: "+map.size());

            cursor.close();

        }catch(Exception e){
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            return null;
        }finally{
            if (db != null) {
                db.close();
            }
        }

        return map;
    }




    /**
     * Queues an asynchronous GET on the shared Volley queue, with results going to onResponse or
     * onErrorResponse rather than to the caller. For from 1000 and to 2000 the URL is cloudURL +
     * "heartRate/" + ringId + "/query?from=1000&to=2000", using the same ring id fallback as the
     * database read.
     */
    private void getFromCloud(long startMillis, long endMillis) {

        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();

        String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
        if(ringId == null || ringId.isEmpty())
            ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");

        String url = cloudURL+ "heartRate/" + ringId + "/query?from="+startMillis+"&to="+endMillis;
        CustomJSONArrayRequest req = new CustomJSONArrayRequest(Request.Method.GET, url, null, this, this);

        // Tagging with TAG lets this fragment's requests be found or cancelled on the shared
        // queue.
        req.setTag(TAG);

        mQueue.add(req);
    }

    /** The answers of a screen that is left are not waited for. */
    @Override
    public void onDestroy() {
        if (mQueue != null) {
            mQueue.cancelAll(TAG);
        }
        super.onDestroy();
    }

    /**
     * Failures are only logged, so map and chart keep their current state.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(TAG, "Error fetching heart rate chart data from cloud: "+error.getMessage()+"\n");
        error.printStackTrace();
    }

    /**
     * Builds a fresh map from the JSON array, replacing any local data, and then redraws.
     */
    @Override
    public void onResponse(JSONArray response) {
        Log.i(TAG, "Response length in Heart Rate Chart Frag: "+response.length());

        HeartRate heartRate = null;
        if(response != null){
            map = new LinkedHashMap<>();
            for(int i=0; i<response.length(); i++){
                try {
                    // An element that fails to parse or yields null is skipped, and the rest still
                    // plot.
                    heartRate = HeartRate.fromJSONObject((JSONObject)response.get(i));
                    if(heartRate != null)
                        map.put(heartRate.getTime(), heartRate.getHeartRate());
                } catch (JSONException e) {
                    Log.i(TAG, "Error parsing heart rate chart data from cloud: "+e.getMessage()+"\n");
                    e.printStackTrace();
                }
            }

            plotMonthlyGraph();
        }
    }
}
