/*
 * Draws a line chart of blood-oxygen (SpO2) percentages whose range (day, week, month or year)
 * depends on which chart activity hosts the fragment. onCreateView picks that range and reads the
 * upload URL, then onViewCreated binds the chart and loads readings either from the cloud through
 * Volley or from the local SQLite table. The cloud path is asynchronous and plots from onResponse,
 * while the local path plots at once. Both loaders fill the shared map field, which plotGraph
 * reads, so map must be set before plotGraph runs.
 */
package com.dorbedex.app.omnytraq.service.spo2;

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
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dorbedex.app.omnytraq.DatabaseHelper;
import com.dorbedex.app.omnytraq.R;
import com.dorbedex.app.omnytraq.login.SessionManager;
import com.dorbedex.app.omnytraq.msg.entities.Spo2;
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Volley success and error listener and its own chart selection listener.
 */
public class SPO2ChartFragment extends Fragment implements OnChartValueSelectedListener,
        Response.Listener<JSONArray>, com.android.volley.Response.ErrorListener{

    /**
     * Also used as the Volley request tag, so the queue can address this fragment's requests by
     * it.
     */
    public static final String TAG = "OMNYTRAQ..SPO2ChartFragment";
    private RequestQueue mQueue;

    private static long HOUR_IN_MILLIS = 3600000L;
    /**
     * 86,400,000 ms; WEEK_IN_MILLIS below is 604,800,000 ms.
     */
    private static long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
    private static long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
    private static long MONTH_IN_MILLIS = 2629746000L;

    /**
     * Stays empty if the host is none of the four chart activities; then no switch case matches
     * and the chart gets empty entry and label lists.
     */
    private String frequency = "";
    LineChart lineChart = null;
    SessionManager manager = new SessionManager();
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private static final String TABLE_SPO2 = "spo2";
    private static final String COL_RING_ID = "ringId";
    private static final String COL_TIME = "insertTime";
    private static final String COL_SPO2_PERCENTAGE = "spo2Percentage";
    private static String cloudURL;

    /**
     * Reading time in ms mapped to percentage; the linked order lets the day chart pair labels and
     * entries by position. It is null after a failed local load.
     */
    Map<Long, Integer> map = null;

    private static SPO2ChartFragment spo2ChartFragment;
    public static String PARENT_FRAGMENT = "";

    /**
     * Creates a new fragment on each call and overwrites the static reference with it.
     */
    public static SPO2ChartFragment getInstance(){
        spo2ChartFragment = new SPO2ChartFragment();
        return spo2ChartFragment;
    }

    public void setValue(String str){
        // PARENT_FRAGMENT is static, so the value is shared by every instance.
        PARENT_FRAGMENT = str;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState){

        //Based on the Current Activity get the frequency of refresh i.e.: day, week, month, year
        if(getActivity() instanceof ChartsDailyActivity){
            frequency = "day";
        }else if(getActivity() instanceof ChartsWeeklyActivity){
            frequency = "week";
        }else if(getActivity() instanceof ChartsMonthlyActivity){
            frequency = "month";
        }else if(getActivity() instanceof ChartsYearlyActivity){
            frequency = "year";
        }
        try {
            // If the property cannot be read, the static cloudURL keeps whatever value it held
            // before.
            cloudURL = FileUtil.getProperty("uploadUrl",getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        View spo2ChartFragment = inflater.inflate(R.layout.linechart_fragment, null);

        return spo2ChartFragment;
    }

    public void onViewCreated(View v, Bundle savedInstanceState){
        lineChart = (LineChart)v.findViewById(R.id.chart);
        lineChart.setOnChartValueSelectedListener(this);

        long currentTime = System.currentTimeMillis();

        String isRemoteRingMonitoringEnabled = manager.getPreferences(getActivity(),"remoteRingMonitoring");
        // Only a stored value equal to "true", ignoring case, selects the cloud; a missing or
        // other value uses the local database.
        if(isRemoteRingMonitoringEnabled!=null && isRemoteRingMonitoringEnabled.equalsIgnoreCase("true")) {//Get data from Cloud
            // The earlier time goes first here, the reverse of the local loaders' argument order.
            getFromCloud(currentTime - DAY_IN_MILLIS, currentTime);
        }else {//Get data from local DB

            // Only the last 24 hours are loaded whatever the frequency; the week chart runs its
            // own hourly queries instead of using this map.
            map = getAllSPO2Value(currentTime, currentTime - DAY_IN_MILLIS);

            plotGraph();
        }
    }

    private void plotGraph(){
        // Taken again here, so week buckets and labels are measured from plot time, not load time.
        long currentTime = System.currentTimeMillis();

        // Each Entry carries an x index into the labels list, so both lists must be built from the
        // same frequency and map to line up.
        ArrayList<Entry> entries = getEntries(frequency, currentTime, map);
        LineDataSet dataSet = new LineDataSet(entries, "SPO2");
        dataSet.setColor(Color.parseColor("#80404fbf"));
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.parseColor("#626484"));
        dataSet.setHighlightEnabled(true);
        dataSet.setCircleRadius(1f);

        ArrayList<String> labels = getLabels(frequency, currentTime, map);


        // For "day" both lists walk the same map in the same order, so label k names the time of
        // entry k.
        LineData data = new LineData(labels, dataSet);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10f);

        lineChart.setData(data);
        lineChart.setDescription("");
        // Both axes animate over 3000 ms.
        lineChart.animateXY(3000,3000);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);

        Legend legend = lineChart.getLegend();
        legend.setTextSize(10f);
        legend.setTextColor(Color.parseColor("#36313f"));

        YAxis leftYAxis = lineChart.getAxisLeft();
        leftYAxis.setTextSize(12f);
        leftYAxis.setTextColor(Color.GRAY);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setAxisLineColor(Color.BLACK);

        YAxis rightYAxis = lineChart.getAxisRight();
        rightYAxis.setTextSize(12f);
        rightYAxis.setTextColor(Color.GRAY);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setAxisLineColor(Color.BLACK);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);
    }

    private ArrayList<String> getLabels(String frequency, long currentTime, Map<Long, Integer> allValues){
        ArrayList<String> labels = new ArrayList<String>();

        // 24-hour clock time of each reading, used as-is only in the "day" case.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

        switch (frequency) {
            case "day":
                for(Long time: allValues.keySet()){
                    labels.add(dateFormat.format(new Date(time)));
                }
                break;
            case "week":
                dateFormat = new SimpleDateFormat("E");
                // 167 labels for the past hours plus one for now make 168, one per hour of 7 days;
                // the "E" pattern gives the weekday name, so 24 consecutive labels repeat the same
                // day.
                for (int i = 167; i >= 1; i--) {
                    labels.add(dateFormat.format(new Date(currentTime - (i * HOUR_IN_MILLIS))));
                }
                labels.add(dateFormat.format(new Date(currentTime)));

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
        }
        return labels;
    }

    private ArrayList<Entry> getEntries(String frequency, long currentTime, Map<Long, Integer> allValues) {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        int x = 0;
        switch (frequency) {
            case "day":
                for(Integer spo2Value: allValues.values()){
                    entries.add(new Entry(spo2Value, x++));
                }
                break;
            case "week":
                // One averaged entry per hour over the last week
                for (int i = 167; i >= 1 && x <= 166; i--,x++) {
                    // Each call opens and closes the database, so this case runs 168 queries; an
                    // hour with no readings plots as 0.
                    entries.add(new Entry(getSPO2Value((currentTime - (i * HOUR_IN_MILLIS)), (currentTime - ((i + 1) * HOUR_IN_MILLIS))), x));
                }
                // Index 167 is the hour ending now, matching the final label.
                entries.add(new Entry(getSPO2Value(currentTime, currentTime - (1 * HOUR_IN_MILLIS)), 167));

                break;
            case "month":
                entries.add(new Entry(97f, 0));
                entries.add(new Entry(98f, 1));
                entries.add(new Entry(96f, 2));
                entries.add(new Entry(99f, 3));

                break;
            case "year":
                entries.add(new Entry(96f, 0));
                entries.add(new Entry(98f, 1));
                entries.add(new Entry(97f, 2));
                entries.add(new Entry(99f, 3));
                entries.add(new Entry(98f, 4));
                entries.add(new Entry(97f, 5));
                entries.add(new Entry(99f, 6));
                entries.add(new Entry(97f, 7));
                entries.add(new Entry(98f, 8));
                entries.add(new Entry(99f, 9));
                entries.add(new Entry(97f, 10));
                entries.add(new Entry(98f, 11));

                break;
        }
        return entries;
    }

    /**
     * Averages the readings of the stored ring between convert_end_time and convert_start_time,
     * both inclusive. The later time is passed first, so a call for the hour ending now is
     * getSPO2Value(now, now - 3600000). When no row matches, AVG is NULL and getInt reads it as 0.
     * Any exception makes the result 0 too, as for an hour without readings.
     */
    private int getSPO2Value(long convert_start_time, long convert_end_time){
        int spo2Value = 0;
        try {
            // Reuses the shared db and dbHelper fields, which the finally block closes.
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            String ring_id = manager.getPreferences(getActivity().getApplicationContext(),"ringId");
            String sqlSPO2QueryAvg ="SELECT AVG("+COL_SPO2_PERCENTAGE+") FROM "+TABLE_SPO2+" WHERE "+
                    COL_RING_ID+" = ? AND "+COL_TIME+" BETWEEN "+
                    convert_end_time+" AND "+convert_start_time;
            // The ring id is bound as a parameter; a missing preference becomes the text "null"
            // and matches only rows stored with that text.
            Cursor cursor = db.rawQuery(sqlSPO2QueryAvg, new String[]{String.valueOf(ring_id)});
            cursor.moveToFirst();
            // SQLite truncates the real average to an integer, so 97.6 becomes 97.
            spo2Value = cursor.getInt(0);
            cursor.close();
        }catch(Exception e){
            Log.w(TAG,"Exception fetching from DB: "+e.getMessage());
            spo2Value = 0;
        }finally{
            if (db != null) {
                db.close();
            }
        }
        return spo2Value;
    }

    private Map<Long, Integer> getAllSPO2Value(long convert_start_time, long convert_end_time){
        Cursor cursor;
        Map<Long, Integer> spo2Values = null;
        try {
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            // Permanently deletes every stored zero reading before reading, which also removes
            // them from later hourly averages.
            db.delete(TABLE_SPO2,COL_SPO2_PERCENTAGE+"=0",null);
            spo2Values = new LinkedHashMap<Long, Integer>();
            String ring_id = manager.getPreferences(getActivity().getApplicationContext(),"ringId");
            String sqlSPO2Query ="SELECT " +
                    COL_SPO2_PERCENTAGE+", "+
                    COL_TIME+
                    " FROM "+TABLE_SPO2+
                    " WHERE "+COL_RING_ID+" = ?"+
                    " AND "+COL_TIME+" BETWEEN "+
                    convert_end_time +
                    " AND "+convert_start_time+" ORDER BY _id ASC"
                    ;

            // Rows come back in insertion order by _id, not sorted by time.
            cursor = db.rawQuery(sqlSPO2Query,new String[]{String.valueOf(ring_id)});
            cursor.moveToFirst();

            Log.i(TAG,"SPO2 Column count : "+cursor.getColumnCount());

            Log.i(TAG,"SPO2 count: "+cursor.getCount());
            int avgSPO2 = 0;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H:m:s");
            // Steps by getCount, so an empty result yields an empty map rather than null.
            for(int i = 0; i<cursor.getCount();i++){
                avgSPO2 = cursor.getInt(0);
                // A repeated timestamp overwrites the earlier value but keeps its first position
                // in the linked map.
                spo2Values.put(cursor.getLong(1),avgSPO2);
                cursor.moveToNext();
            }
            cursor.close();
        }catch(Exception e){
            Log.w(TAG,"Exception fetching from DB: "+e.getMessage());
            // The caller stores this null in map.
            return null;
        }finally{
            if (db != null) {
                db.close();
            }
        }
        return spo2Values;
    }

    private void getFromCloud(long from, long to){
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        String ringId = manager.getPreferences(getActivity().getApplicationContext(),"ringId");
        // Times are epoch milliseconds with from earlier than to; the ring id is placed in the
        // path without encoding.
        String url = cloudURL+ "spo2/"+ringId+"/query?from="+from+"&to="+to;
        // Passing this twice routes success to onResponse and failure to onErrorResponse.
        CustomJSONArrayRequest request = new CustomJSONArrayRequest(Request.Method.GET,url,null,this,this);
        request.setTag(TAG);
        // Volley delivers the result on the main thread, where onResponse can touch the chart.
        mQueue.add(request);

    }

    @Override
    public void onErrorResponse(VolleyError error){
        // Only logs, so the chart stays without data after a failed request.
        Log.i(TAG,"Error fetching spo2 chart data from cloud: "+ error.getMessage()+"\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONArray response){
        Log.i(TAG, "Response length in spo2 Chart Frag: " + response.length());
        if(response!=null){
            // Replaces any previous map, so the chart shows only this response.
            map = new LinkedHashMap<Long, Integer>();
            for(int i=0; i<response.length(); i++){
                try {
                    JSONObject spo2JSON = (JSONObject) response.get(i);
                    Spo2 spo2 = Spo2.fromJSONObject(spo2JSON);
                    // Elements that Spo2 cannot build are skipped; a repeated time keeps the last
                    // value.
                    if (spo2!=null)
                        map.put(spo2.getTime(), spo2.getValue());
                } catch (JSONException e) {
                    // A bad element is skipped and the loop continues with the rest.
                    Log.i(TAG,"Error parsing spo2 chart data from cloud: "+ e.getMessage()+"\n");
                    e.printStackTrace();
                }
            }
            // Plots once after all elements are read, even if none produced a reading.
            plotGraph();
        }
    }

    /**
     * Selection does nothing beyond the chart's own highlight, which plotGraph enables.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    /**
     * Clearing a selection needs no action either.
     */
    @Override
    public void onNothingSelected() {

    }
}
