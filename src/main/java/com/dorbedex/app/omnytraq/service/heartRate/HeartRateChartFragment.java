/*
 * Draws a chart of heart-rate readings for a time window, taken from the local SQLite table or
 * from a cloud endpoint. onCreateView picks the window and chart type from the hosting activity's
 * class or from the fragment arguments, then inflates the line-chart layout for "day" and the
 * bar-chart layout for anything else. onViewCreated fills the shared map field. It does this
 * either straight from the database or through a Volley request, whose onResponse rebuilds map and
 * draws the chart of its type. plotGraph reads chartType and map, both set earlier, so it must run after
 * that loading step.
 */
package com.dorbedex.app.omnytraq.service.heartRate;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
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
import com.dorbedex.app.omnytraq.service.charts.ChartsDailyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsMonthlyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsWeeklyActivity;
import com.dorbedex.app.omnytraq.service.charts.ChartsYearlyActivity;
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
 * Implements both Volley listener interfaces so the fragment itself receives the result of the
 * request built in getFromCloud.
 */
public class HeartRateChartFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener {

    public static final String TAG = "OMNYTRAQ..HeartRateChartFragment";
    /**
     * Taken from the shared CustomVolleyRequestQueue each time getFromCloud runs.
     */
    private RequestQueue mQueue;
    /**
     * Static, so it is shared by every instance; it is refreshed from the "uploadUrl" property in
     * onCreateView and keeps its earlier value if that read throws.
     */
    private static String cloudURL;

    /**
     * Window bounds in epoch milliseconds; onCreateView sets them and the weekly builders walk
     * from startMillis to endMillis.
     */
    private long startMillis;
    private long endMillis;
    private static long HOUR_IN_MILLIS = 60*60*1000;
    /**
     * 86,400,000 ms; the weekly loops step by this amount, one bar per step.
     */
    private static long DAY_IN_MILLIS = 24*HOUR_IN_MILLIS;
    private static long MONTH_IN_MILLIS = 2629746000L;
    private static long WEEK_IN_MILLIS = 7*DAY_IN_MILLIS;
    /**
     * Compared case-insensitively with ChartType enum names, so "day" matches DAY; it stays empty
     * when no activity type or argument sets it.
     */
    private String chartType="";

    private static final String TABLE_HEART_RATE = "heartRate";
    private static final String COL_RATE = "rate";
    private static final String COL_TIME = "insertTime";
    private static final String COL_RING_ID = "ringId";

    /**
     * Both are replaced on every query and the database is closed in each query's finally block.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    LineChart lineChart = null;
    BarChart barChart = null;
    SessionManager manager = new SessionManager();
    /**
     * Maps reading time to rate in insertion order, so iterating keys and values gives matching
     * positions for labels and entries; it is null when a database read fails.
     */
    Map<Long, Integer> map = null;

    /**
     * Used as the dataset legend label; the daily chart also compares it with "456" to pick its
     * background colour.
     */
    private String dataSetLabel="456";

    /**
     * The hosting activity's class is checked first; fragment arguments are read only when no
     * known activity matches and "startTime" is non-zero.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i(TAG,"Oncreate view >>>>");

        // Default window is the last 24 hours, which the daily, monthly and yearly activities keep
        // unchanged.
        startMillis = System.currentTimeMillis() - DAY_IN_MILLIS;
        endMillis = System.currentTimeMillis();

        if (getActivity() instanceof ChartsDailyActivity) {
            chartType = "day";

        } else if (getActivity() instanceof ChartsWeeklyActivity) {
            chartType = "week";
            // Week view reaches back seven days, e.g. now − 604,800,000 ms up to now.
            startMillis = System.currentTimeMillis() - 7 * DAY_IN_MILLIS;


        } else if (getActivity() instanceof ChartsMonthlyActivity) {
            chartType = "month";

        } else if (getActivity() instanceof ChartsYearlyActivity) {
            chartType = "year";
        }else if (getArguments() != null && getArguments().getLong("startTime") != 0){
            // Arguments carry startTime, endTime, chartType and dataSetLabel together and replace
            // all four defaults.
            startMillis = getArguments().getLong("startTime");
            endMillis = getArguments().getLong("endTime");
            chartType = getArguments().getString("chartType");
            dataSetLabel = getArguments().getString("dataSetLabel");

            Log.i(TAG,"startMillis:: >> "+startMillis);
            Log.i(TAG,"endMillis:: >> "+endMillis);
            Log.i(TAG,"chartType:: >> "+chartType);
            Log.i(TAG,"dataSetLabel:: >> "+dataSetLabel);
        }

        try {
            cloudURL = FileUtil.getProperty("uploadUrl",  getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        View view;

        // Only "day" gets the line layout; "week", "month", "year" and the empty type all get the
        // bar layout.
        if(! chartType.isEmpty() && chartType.equalsIgnoreCase(ChartType.DAY.name())){
            Log.i(TAG,"chartType:: "+chartType);
            view = inflater.inflate(R.layout.linechart_fragment, null);
        }else{
            view = inflater.inflate(R.layout.barchart_fragment, null);
        }

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both views are looked up; the plot methods use only the one that matches chartType.
        lineChart = (LineChart) view. findViewById(R.id.chart);
        barChart = (BarChart) view. findViewById(R.id.barChart);

        long currTime = System.currentTimeMillis();

        String remoteMonitoringOn = manager.getPreferences(getActivity(), "remoteRingMonitoring");

        // The preference must equal "true" ignoring case. The cloud path always asks for the last
        // 24 hours from currTime, whatever chartType is.
        if( remoteMonitoringOn != null && remoteMonitoringOn.equalsIgnoreCase("true")){
            getFromCloud(currTime - DAY_IN_MILLIS, currTime);
        }else {
            // getAllHeartRateValue takes the end time first, then the start time.
            map = getAllHeartRateValue(endMillis, startMillis);
            plotGraph();
        }
    }

    /**
     * Draws only for "day" and "week"; "month", "year" and the empty type draw nothing.
     */
    private void plotGraph(){
        if(! chartType.isEmpty() && chartType.equalsIgnoreCase(ChartType.DAY.name())){
            plotDailyGraph();
        } else if(! chartType.isEmpty() && chartType.equalsIgnoreCase(ChartType.WEEK.name())){
            plotWeeklyGraph();
        }
    }

    /**
     * Redraws every time the fragment becomes visible, using map as it was last loaded; the
     * database is not queried again here.
     */
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(TAG,"user visible");
         if (isVisibleToUser){

            Log.i(TAG,"user visible.. PLOTTING...");
            plotGraph();
        }
    }

    private void plotDailyGraph(){
        // Nothing to draw while the cloud answer is pending or after a failed read, nor on the bar
        // layout, which has no line chart.
        if (map == null || lineChart == null) {
            return;
        }

        // Entries and labels are both built by iterating map, so entry i and label i describe the
        // same reading. For example, 72 at 10:00:05 and 75 at 10:01:05 give entries (72,0),(75,1)
        // and labels "10:00:05","10:01:05".
        List<Entry> entries = getDailyEntries(map);
        LineDataSet dataSet = new LineDataSet(entries, dataSetLabel );
        dataSet.setColor(Color.parseColor("#80404fbf"));
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.parseColor("#626484"));
        dataSet.setHighlightEnabled(true);
        dataSet.setCircleRadius(1f);


        List<String> labels = getDailyLabels(map);
        LineData data = new LineData(labels, dataSet);

        data.setHighlightEnabled(true);
        data.setValueTextSize(10);

        lineChart.setData(data);

        lineChart.setDescription("");
        // Animates both axes over 3000 ms.
        lineChart.animateXY(3000, 3000);
        // Allows horizontal zoom only; the vertical scale stays fixed.
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);

        Legend l = lineChart.getLegend();
        l.setTextSize(10f);
        l.setTextColor(Color.parseColor("#36313f"));

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextSize(12f);
        leftAxis.setTextColor(Color.GRAY);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.BLACK);


        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextSize(12f);
        rightAxis.setTextColor(Color.GRAY);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisLineColor(Color.BLACK);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);

            lineChart.setBackgroundColor(Color.WHITE);
            Log.i(TAG,"dataSetLabel ::::: >> "+dataSetLabel);

            // dataSetLabel defaults to "456", so charts hosted by the period activities get a black
            // background. Charts built from arguments get white unless the caller passes "456".
            if(dataSetLabel.equals("456")){
                lineChart.setBackgroundColor(Color.BLACK);
            }else{
                lineChart.setBackgroundColor(Color.WHITE);
            }
    }

    private void plotWeeklyGraph() {

        long currTime = System.currentTimeMillis();

        // Entries and labels use the same start, step and stop rules, so their counts match. A
        // seven-day window ending now gives seven bars, because the final step equals endMillis
        // and fails the < test.
        List<BarEntry> entries = getWeeklyEntries();
        BarDataSet dataSet = new BarDataSet(entries, dataSetLabel);
        dataSet.setColor(Color.parseColor("#80404fbf"));

        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.parseColor("#626484"));
        dataSet.setHighlightEnabled(true);


        List<String> labels = getWeeklyLabels();
        BarData data = new BarData(labels, dataSet);
         data.setHighlightEnabled(true);
        data.setValueTextSize(10);



        barChart.setData(data);
        barChart.setDescription("");

        barChart.animateXY(3000, 3000);
        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);

        Legend l = barChart.getLegend();
        l.setTextSize(10f);
        l.setTextColor(Color.parseColor("#36313f"));

        // Tapping a bar reads that bar's MM/dd label and switches chartType to "day", so the next
        // plotGraph call takes the daily branch.
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
             @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

                String xAxisValue = ((BarData) barChart.getData()).getXVals().get(e.getXIndex());
                 Log.i(TAG,"xAxisValue:: "+xAxisValue);
                 chartType = "day";

                long start = getStartMillisFromDate(xAxisValue);
                long end = getEndMillisFromDate(xAxisValue);

                //For Charts Activity.
                ChartsActivity baseActivity = (ChartsActivity) getActivity().getParent();
                if (baseActivity != null) {
                    baseActivity.callDailyHRGraph(start, end);
                }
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
    }

    /**
     * Turns an "MM/dd" label into local midnight of that day in the current year. For example,
     * "12/30" becomes month index 11 (Calendar months start at 0), day 30, 00:00:00.
     */
    private long getStartMillisFromDate(String dateStr){
        StringTokenizer st = new StringTokenizer(dateStr, "/");
        int month = Integer.parseInt(st.nextToken());
        int date = Integer.parseInt(st.nextToken());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // to handle end of year roll over case.
        if(month - 1 > currentMonth)
            year = year - 1;

        GregorianCalendar cal = new GregorianCalendar(year, month-1, date, 0, 0, 0);
        return cal.getTime().getTime();
    }

    /**
     * Same parsing and year rule as getStartMillisFromDate, but it returns 23:59:59 of that day.
     */
    private long getEndMillisFromDate(String dateStr){
        StringTokenizer st = new StringTokenizer(dateStr, "/");
        int month = Integer.parseInt(st.nextToken());
        int date = Integer.parseInt(st.nextToken());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // to handle end of year roll over case.
        if(month - 1 > currentMonth)
            year = year - 1;

        GregorianCalendar cal = new GregorianCalendar(year, month-1, date, 23, 59, 59);
        return cal.getTime().getTime();
    }

    /**
     * Produces one "MM/dd" label per day step in the default time zone, stopping at endMillis or
     * at the current time, whichever comes first.
     */
    private List<String> getWeeklyLabels(){
        List<String> labels = new ArrayList<String>();
        long sTime = startMillis;

        while(sTime < endMillis &&  sTime < System.currentTimeMillis()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            String dd = sdf.format(new Date(sTime));

            sdf = new SimpleDateFormat("MM");
            String mm = sdf.format(new Date(sTime));

            labels.add(mm+"/"+dd);
            sTime = sTime + DAY_IN_MILLIS;
        }
        return labels;
    }

    private List<BarEntry> getWeeklyEntries(){
        List<BarEntry> entries = new ArrayList<>();
        long startTime = startMillis;

        int index=0;
        while (startTime < endMillis && startTime < System.currentTimeMillis()) {

            // Each bar covers the whole calendar day that contains startTime, not the 24-hour
            // slice starting at startTime.
            long dayStart = getStartOfDay(new Date(startTime));
            long dayEnd = getEndOfDay(new Date(startTime));

            Map<Long, Integer> weeklyList = getAllHeartRateValue(dayEnd, dayStart);
            int total = 0;
            float avgValue = 0;

            if(weeklyList != null){
                for(Integer i : weeklyList.values()){
                    total += i;
                }
                if(total > 0  && weeklyList.values().size() > 0){
                    // 70+71+73 = 214 gives 71.33.
                    avgValue = (float) total / weeklyList.values().size();
                }
            }

            // A day with no readings or a failed query (null map) gets a bar of height 0; the
            // total > 0 check also prevents dividing by zero.
            entries.add(new BarEntry(avgValue, index++));


            startTime = startTime + DAY_IN_MILLIS;
        }

        return entries;
    }

    /**
     * Formats each key as 24-hour HH:mm:ss in the map's order, which is the row order of the
     * query.
     */
    private List<String> getDailyLabels(Map<Long, Integer> heartRate){
        List<String> labels = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        for(Long time : heartRate.keySet()){
            labels.add(sdf.format(new Date(time)));
            Log.i(TAG, ">>> " + sdf.format(new Date(time)));
        }
        Log.i(TAG,"labels size:: > "+ labels.size());

        return labels;
    }

    /**
     * Assigns x indexes 0, 1, 2… in map order, matching getDailyLabels position for position.
     */
    private List<Entry> getDailyEntries(Map<Long, Integer> heartRate){
        List<Entry> entries = new ArrayList<>();
        int index = 0;
        for (Integer value:heartRate.values()){
            entries.add(new Entry(value, index));
            Log.i(TAG,index+" >>> "+value);
            index++;
        }

        Log.i(TAG,"entries:: "+entries.size());
        return entries;
    }

    /**
     * Returns 23:59:59.999 of the given day in the default time zone; getStartOfDay returns
     * 00:00:00.000 of the same day.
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
     * For "week" it produces 168 hourly labels formatted with "E" (day of week): 167 labels for
     * hours date−167h down to date−1h, plus one for date itself. "month" gives four fixed labels
     * and "year" twelve, and an unknown type gives an empty list.
     */
    private ArrayList<String> getLabels(String viewType, long date, Map<Long, Integer> heartRate){
        ArrayList<String> labels = new ArrayList<String>();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        switch (viewType) {
            case "day":
                for(Long time : heartRate.keySet()){
                    labels.add(sdf.format(new Date(time)));
                }

                break;

            case "week":
                sdf = new SimpleDateFormat("E");
                for(int i=167; i >=1; i--){
                    labels.add(sdf.format(new Date(date - (i * HOUR_IN_MILLIS))));
                }
                labels.add(sdf.format(new Date(date)));

                break;

            case "month":
                labels.add("Week 1");
                labels.add("Week 2");
                labels.add("Week 3");
                labels.add("Week 4");

                break;

            case "year":
                labels.add("January");
                labels.add("February");
                labels.add("March");
                labels.add("April");
                labels.add("May");
                labels.add("June");
                labels.add("July");
                labels.add("August");
                labels.add("September");
                labels.add("October");
                labels.add("November");
                labels.add("December");
                break;

            default:
                break;
        }

        return labels;
    }

    /**
     * For "week", index k (0..166) holds the average for the hour ending at date − (167−k) hours,
     * and index 167 holds the hour ending at date. "month" and "year" return fixed values that are
     * not read from the database.
     */
    private ArrayList<Entry> getEntries(String viewType, long date, Map<Long, Integer> heartRate){
        ArrayList<Entry> entries = new ArrayList<Entry>();
        int index = 0;
        switch (viewType) {
            case "day":
                for (Integer value:heartRate.values()){
                    entries.add(new Entry(value, index++));
                }
                break;

            case "week":
                for(int i=167; i >=1; i--){
                    if (index > 166) break;

                    // getHeartRateValue takes the end time first, so this passes the window
                    // (date−(i+1)h, date−i h).
                    entries.add(new Entry(getHeartRateValue(date - (i * HOUR_IN_MILLIS), date - ((i + 1) * HOUR_IN_MILLIS)), index++));
                }
                entries.add(new Entry(getHeartRateValue(date, date - (1 * HOUR_IN_MILLIS)), 167));

                break;

            case "month":
                entries.add(new Entry(80, 0));
                entries.add(new Entry(79, 1));
                entries.add(new Entry(79, 2));
                entries.add(new Entry(79, 3));

                break;

            case "year":
                entries.add(new Entry(77, 0));
                entries.add(new Entry(77, 1));
                entries.add(new Entry(77, 2));
                entries.add(new Entry(77, 3));
                entries.add(new Entry(79, 4));
                entries.add(new Entry(80, 5));
                entries.add(new Entry(77, 6));
                entries.add(new Entry(80, 7));
                entries.add(new Entry(79, 8));
                entries.add(new Entry(74, 9));
                entries.add(new Entry(76, 10));
                entries.add(new Entry(77, 11));
                break;

            default:
                break;
        }

        return entries;
    }

    /**
     * Returns the constant 89 for every range.
     */
    private float getDayAverageHeartRate(long startTime, long endTime){

        return 89;
    }

    /**
     * Averages rate over all rows whose insertTime falls in the inclusive range [start, end], with
     * no filter on ring id. Any exception gives 0, as for an hour without readings.
     */
    private int getHeartRateValue(long end, long start){
        int val = 75;
        try {
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            String[] columnsList = {COL_RATE};
            java.lang.String endMillis = String.valueOf(System.currentTimeMillis() - HOUR_IN_MILLIS);
            java.lang.String startMillis = String.valueOf(System.currentTimeMillis());

            // The bounds are longs joined straight into the SQL, so they are compared as numbers.
            String queryString = "SELECT AVG(" + COL_RATE + ") FROM " + TABLE_HEART_RATE +
                    " WHERE " + COL_TIME + " BETWEEN " + start + " AND " + end;

            Cursor cursor = db.rawQuery(queryString, null);
            cursor.moveToFirst();
            val = cursor.getInt(0);
            cursor.close();

        } catch (Exception e) {
            Log.w(TAG,"Exception fetching from DB: "+e.getMessage());
            val = 0;
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return val;
    }

    /**
     * Returns readings for the current ring between start and end inclusive. The result is an
     * empty map when no rows match and null when any exception is thrown.
     */
    private Map<Long, Integer> getAllHeartRateValue(long end, long start){
        Map<Long,Integer> map = null;
        int val = 75;
        try {
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            map = new LinkedHashMap<Long, Integer>();
            // Falls back to the "associatedRingId" preference when "ringId" is missing or empty.
            // If both are missing, String.valueOf gives the text "null", which is then bound as
            // the ring id.
            String ringId = manager.getPreferences(getActivity().getApplicationContext(), COL_RING_ID);

            if(ringId == null || ringId.isEmpty()){
                ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
            }

            String queryString = "SELECT " + COL_RATE + ", " + COL_TIME +" FROM " + TABLE_HEART_RATE +
                    " WHERE " + COL_RING_ID + " = ? AND " + COL_TIME +" BETWEEN " + start + " AND " + end + " ORDER BY "+BaseColumns._ID+" ASC";

            Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(ringId)});
            cursor.moveToFirst();
            Log.i(TAG,"HR Column count : for ringId : " + ringId + " >>> :" + cursor.getColumnCount());

            Log.i(TAG,"HR count: " + cursor.getCount());
            SimpleDateFormat sdf = new SimpleDateFormat("H:m:s");
            // An empty cursor gives zero iterations. A repeated insertTime keeps the last rate but
            // stays at the position of its first occurrence, because re-putting a LinkedHashMap
            // key does not move it.
            for (int i = 0; i < cursor.getCount(); i++) {
                val = cursor.getInt(0);

                long time = cursor.getLong(1);

                map.put(time, val);
                cursor.moveToNext();
            }

            cursor.close();

        } catch (Exception e) {
            Log.w(TAG,"Exception fetching from DB: "+e.getMessage());
            map = null;
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return map;
    }

    /**
     * Sends an asynchronous GET to cloudURL + "heartRate/<ringId>/query?from=…&to=…". Its result
     * arrives later in onResponse or onErrorResponse on this fragment.
     */
    private void getFromCloud(long startMillis, long endMillis){
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        // Unlike the database path, this reads only the "ringId" preference, with no fallback.
        String ringId = manager.getPreferences(getActivity().getApplicationContext(), COL_RING_ID);

        String url = cloudURL + "heartRate" + "/" + ringId + "/query?from=" + startMillis + "&to=" + endMillis;
        CustomJSONArrayRequest GsonObjRequest = new CustomJSONArrayRequest(Request.Method.GET, url, null, this, this);
        // Tagging with TAG lets all of this fragment's requests be cancelled together through the
        // queue.
        GsonObjRequest.setTag(TAG);
        mQueue.add(GsonObjRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Log.i(TAG,"Error fetching heart rate chart data from cloud: " + error.getMessage() + "\n");
        error.printStackTrace();

    }

    @Override
    public void onResponse(JSONArray jsonArray) {
        Log.i(TAG,"Response length in Heart Rate Chart Frag: " + jsonArray.length());

        if(jsonArray != null) {
            // Builds a new map keyed by reading time, in array order. Elements that parse to null
            // are skipped, and an element that throws JSONException is logged and the loop
            // continues.
            map = new LinkedHashMap<Long, Integer>();

            for (int i = 0; i < jsonArray.length(); i++){
                try {
                    HeartRate rate = HeartRate.fromJSONObject((JSONObject)jsonArray.get(i));

                    if(rate != null){

                        map.put(rate.getTime(), rate.getHeartRate());

                    }
                } catch (JSONException e) {

                    Log.i(TAG,"Error parsing heart rate chart data from cloud: " + e.getMessage() + "\n");
                    e.printStackTrace();

                }
            }

            // Draws the chart that matches chartType, on the layout onCreateView inflated for it.
            plotGraph();
        }
    }

}
