/*
 * Shows a step-count line chart whose shape depends on which of four chart activities hosts it:
 * daily readings, hourly totals over a week, or fixed monthly and yearly series. Once the view
 * exists, onViewCreated loads the last 24 hours of readings into the shared map, either from the
 * local SQLite pedometer table or, when the remoteRingMonitoring preference is "true", from a
 * cloud endpoint through Volley, whose callback fills the same map. plotGraph then builds entries
 * and labels from frequency and that map, and styles the chart. onCreateView must run first,
 * because it sets frequency and reads cloudURL.
 */
package com.dorbedex.app.omnytraq.service.pedometer;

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
import com.dorbedex.app.omnytraq.msg.entities.Pedometer;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a fragment representing Pedometer chart view.
 */
public class PedometerChartFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener {

    public static final String TAG = "OMNYTRAQ..PedometerChartFragment";
    /**
     * Static, so one value is shared by every instance; written only through setValue.
     */
    public static String PARENT_FRAGMENT = "";
    /**
     * Set from the host activity's type in onCreateView; if no type matches it stays "", no switch
     * case matches, and the chart gets empty entries and labels.
     */
    private String frequency = "";
    LineChart lineChart = null;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private RequestQueue mQueue;
    private static final String TABLE_PEDOMETER = "pedometer";
    private static final String COL_TIME = "insertTime";
    private static final String COL_STEPS = "steps";
    private static final String COL_RING_ID = "ringId";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the shared window for both the local and the cloud
     * load.
     */
    private static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    private static long HOUR_IN_MILLIS = 60 * 60 * 1000;
    private static long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    private static long MONTH_IN_MILLIS = 2629746000L;
    /**
     * Holds the instance most recently created by getInstance.
     */
    private static PedometerChartFragment pedometerChartFragment;
    SessionManager manager = new SessionManager();
    /**
     * Time-in-millis to steps, in insertion order; filled by getAllPedometerValues or onResponse
     * and read by plotGraph for the day chart.
     */
    Map<Long, Integer> map = null;
    /**
     * Static, so a failed property read keeps whatever value an earlier instance loaded.
     */
    private static String cloudURL;

    public static PedometerChartFragment getInstance() {
        // Each call builds a new fragment and overwrites the static reference.
        pedometerChartFragment = new PedometerChartFragment();
        return pedometerChartFragment;
    }

    public void setValue(String value) {
        PARENT_FRAGMENT = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the chart frequency from the concrete host activity class; the labels and entries
        // switches depend on it.
        if (getActivity() instanceof ChartsDailyActivity) {
            frequency = "day";
        } else if (getActivity() instanceof ChartsWeeklyActivity) {
            frequency = "week";
        } else if (getActivity() instanceof ChartsMonthlyActivity) {
            frequency = "month";
        } else if (getActivity() instanceof ChartsYearlyActivity) {
            frequency = "year";
        }
        // Read before the view is returned, so getFromCloud can build its URL later in
        // onViewCreated.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.linechart_fragment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lineChart = (LineChart) view.findViewById(R.id.chart);
        // One timestamp anchors the query window, so start and end are exactly one day apart.
        long milliseconds = System.currentTimeMillis();
        String isRemote = manager.getPreferences(getActivity(), "remoteRingMonitoring");
        if (isRemote != null && isRemote.equalsIgnoreCase("true")) {
            // getFromCloud takes (start, end), while getAllPedometerValues below takes (end,
            // start); both get the window from 24 hours ago to now.
            getFromCloud(milliseconds - DAY_IN_MILLIS, milliseconds);
        } else {
            // The local result is plotted right away; the remote path plots later, from
            // onResponse.
            map = getAllPedometerValues(milliseconds, milliseconds - DAY_IN_MILLIS);
            plotGraph();
        }
    }

    private void plotGraph() {
        long millis = System.currentTimeMillis();
        // Entries and labels use the same frequency and timestamp, so position i in the entries
        // matches label i.
        ArrayList<Entry> entries = getEntries(frequency, millis, map);
        LineDataSet dataset = new LineDataSet(entries, "Pedometer");
        dataset.setColor(Color.parseColor("#80404fbf"));
        dataset.setLineWidth(2);
        dataset.setValueTextSize(12);
        dataset.setValueTextColor(Color.parseColor("#626484"));
        dataset.setHighlightEnabled(true);
        dataset.setCircleRadius(1);
        ArrayList<String> labels = getLabels(frequency, millis, map);
        LineData data = new LineData(labels, dataset);
        data.setHighlightEnabled(true);
        data.setValueTextSize(10);
        lineChart.setData(data);
        lineChart.setDescription("");
        lineChart.animateXY(3000, 3000);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);
        Legend legend = lineChart.getLegend();
        legend.setTextSize(10);
        legend.setTextColor(Color.parseColor("#36313f"));
        // Both Y axes get the same styling, so which variable holds which axis does not change the
        // result.
        YAxis rightY = lineChart.getAxisLeft();
        rightY.setTextSize(12);
        rightY.setTextColor(Color.GRAY);
        rightY.setDrawGridLines(false);
        rightY.setAxisLineColor(Color.BLACK);
        YAxis leftY = lineChart.getAxisRight();
        leftY.setTextSize(12);
        leftY.setTextColor(Color.GRAY);
        leftY.setDrawGridLines(false);
        leftY.setAxisLineColor(Color.BLACK);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(12);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);
    }

    /**
     * Gives the Labels to be displayed in pedometer chart
     *
     * @param frequency         chart frequency - day, week, month, year
     * @param milliseconds      current time in milliseconds
     * @param pedometerResponse map for pedometer data in millis as key and steps as value
     */
    private ArrayList<String> getLabels(String frequency, long milliseconds, Map<Long, Integer> pedometerResponse) {
        ArrayList<String> labels = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        String prevLabel = "";
        // Produces one label per x index that getEntries uses for the same frequency.
        switch (frequency) {
            case "day":
                // Key order of the LinkedHashMap matches the order of values() in getEntries, so
                // each time label sits over its own step count.
                Set<Long> times = pedometerResponse.keySet();
                for (Long time : times) {
                    labels.add(formatter.format(new Date(time)));
                }
                break;
            case "week":
                formatter = new SimpleDateFormat("E");
                // A single space never equals a formatted day name, so the first hourly slot
                // always gets its day name.
                prevLabel = " ";
                for (int i = 167; i >= 1; i--) {
                    // A day name is shown only at the first hour of each day; later hours of that
                    // day get a blank label, for example "Mon" followed by blanks until the hour
                    // where the format turns to "Tue".
                    if (prevLabel.equalsIgnoreCase(formatter.format(new Date(milliseconds - i * HOUR_IN_MILLIS)))) {
                        labels.add(" ");
                    } else {
                        labels.add(formatter.format(new Date(milliseconds - i * HOUR_IN_MILLIS)));
                    }
                    prevLabel = formatter.format(new Date(milliseconds - i * HOUR_IN_MILLIS));
                }
                // Slot 167 is the current hour, so the week has 168 labels in all, matching the
                // 168 entries.
                labels.add(formatter.format(new Date(milliseconds)));
                break;
            case "month":
                // Four labels matching the four month entries at x indices 0 to 3.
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

    /**
     * Gives the list of Entries to be plotted in the pedometer chart
     *
     * @param frequency         chart frequency - day, week, month, year
     * @param milliseconds      current time in milliseconds
     * @param pedometerResponse map for pedometer data in millis as key and steps as value
     */
    private ArrayList<Entry> getEntries(String frequency, long milliseconds, Map<Long, Integer> pedometerResponse) {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        int i = 0;
        switch (frequency) {
            case "day":
                // One entry per reading, with x indices 0, 1, 2, … following the map's insertion
                // order.
                for (int steps : pedometerResponse.values()) {
                    entries.add(new Entry(steps, i));
                    i++;
                }
                break;
            case "week":
                i = 0;
                // j from 167 down to 1 gives x indices 0 to 166; each entry sums the hour from
                // (j+1) to j hours before now, for example j=167 covers 168 to 167 hours ago.
                for (int j = 167; j >= 1; j--) {
                    if (i > 166) {
                        break;
                    }
                    // Runs one database query per hour, so a week chart opens the database 168
                    // times.
                    entries.add(new Entry(getPedometerValue(milliseconds - j * HOUR_IN_MILLIS, milliseconds - (j + 1) * HOUR_IN_MILLIS), i++));
                }
                // Index 167 holds the last hour, from one hour ago up to now.
                entries.add(new Entry(getPedometerValue(milliseconds, milliseconds - 1 * HOUR_IN_MILLIS), 167));
                break;
            case "month":
                // Month and year entries are constant values at indices matching their labels; the
                // map is not read for them.
                entries.add(new Entry(400f, 0));
                entries.add(new Entry(800f, 1));
                entries.add(new Entry(600f, 2));
                entries.add(new Entry(200f, 3));
                break;
            case "year":
                entries.add(new Entry(400f, 0));
                entries.add(new Entry(800f, 1));
                entries.add(new Entry(600f, 2));
                entries.add(new Entry(200f, 3));
                entries.add(new Entry(180f, 4));
                entries.add(new Entry(900f, 5));
                entries.add(new Entry(400f, 6));
                entries.add(new Entry(800f, 7));
                entries.add(new Entry(600f, 8));
                entries.add(new Entry(200f, 9));
                entries.add(new Entry(180f, 10));
                entries.add(new Entry(900f, 11));
                break;
        }
        return entries;
    }

    /**
     * Returns the pedometer steps taken between given intervals
     *
     * @param end       end time in millis
     * @param start     start time in millis
     * @return int pedometer steps taken between given intervals
     */
    private int getPedometerValue(long end, long start) {
        int steps = 0;
        Cursor cursor;
        try {
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            // BETWEEN includes both ends. Steps from every row whose time falls in that range are
            // summed; the times are concatenated into the SQL as numbers.
            String query = "SELECT SUM(" + COL_STEPS + ") FROM " + TABLE_PEDOMETER + " WHERE " + COL_TIME + " BETWEEN " + start + " AND " + end;
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            // The aggregate query returns exactly one row, so column 0 of the first row is the
            // total.
            steps = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching pedometer value from DB: " + e.getMessage());
        } finally {
            // The database handle is stored in a field and closed after every query, whether or
            // not it succeeded.
            if (db != null) {
                db.close();
            }
        }
        return steps;
    }

    /**
     * Returns the map of pedometer values from DB for given time intervals
     *
     * @param end end time in millis
     * @param start start time in millis
     * @return Map <Long, Integer> map containing pedometer values for given intervals
     */
    private Map<Long, Integer> getAllPedometerValues(long end, long start) {
        Map<Long, Integer> pedometerValues = null;
        Cursor cursor;
        try {
            dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
            db = dbHelper.getReadableDatabase();
            // LinkedHashMap keeps rows in query order. A repeated time key replaces the earlier
            // steps but keeps its first position.
            pedometerValues = new LinkedHashMap<>();
            // String.valueOf turns a missing preference into the text "null" rather than a null
            // bind argument.
            String ringId = String.valueOf(manager.getPreferences(getActivity().getApplicationContext(), "ringId"));
            // The ring id is bound through the ? placeholder. Rows come back in ascending _id
            // order, which becomes the chart's x order.
            String query = "SELECT " + COL_STEPS + ", " + COL_TIME + " FROM " + TABLE_PEDOMETER + " WHERE " + COL_RING_ID + " = ? AND " + COL_TIME + " BETWEEN " + start + " AND " + end + " ORDER BY _id ASC";
            cursor = db.rawQuery(query, new String[]{ringId});
            cursor.moveToFirst();
            Log.i(TAG, "Pedometer count: " + cursor.getCount());
            SimpleDateFormat formatter = new SimpleDateFormat("H:m:s");
            // Reads exactly getCount rows, moving the cursor forward once per row after reading
            // column 0 (steps) and column 1 (time).
            for (int i = 0; i < cursor.getCount(); i++) {
                int steps = cursor.getInt(0);
                long time = cursor.getLong(1);
                pedometerValues.put(time, steps);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            // Any failure returns null instead of a partly filled map.
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return pedometerValues;
    }

    /**
     * Requests the pedometer data of the current ring for the given interval from the cloud
     *
     * @param start start time in millis
     * @param end   end time in millis
     */
    private void getFromCloud(long start, long end) {
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
        // For example, cloudURL + "pedometer/" + ringId + "/query?from=" + start + "&to=" + end,
        // with both times in epoch millis.
        String url = cloudURL + "pedometer/" + ringId + "/query?from=" + start + "&to=" + end;
        CustomJSONArrayRequest jsObjRequest = new CustomJSONArrayRequest(Request.Method.GET,
                url, null, this, this);
        // The tag lets requests from this fragment be cancelled as a group through the queue.
        jsObjRequest.setTag(TAG);
        mQueue.add(jsObjRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only logs; the chart is not drawn when the cloud request fails.
        Log.i(TAG, "Error fetching pedometer chart data from cloud: " + error.getMessage() + "\n");
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONArray response) {
        Log.i(TAG, "Response length in pedometer Chart Frag: " + response.length());
        if (response != null) {
            // A new map replaces any earlier one, so each response is plotted on its own.
            map = new LinkedHashMap<Long, Integer>();
            Pedometer pedometer = null;
            for (int i = 0; i < response.length(); i++) {
                try {
                    pedometer = Pedometer.fromJSONObject((JSONObject) response.get(i));
                    if (pedometer != null) {
                        // Elements that fail to parse are logged and skipped. A repeated time
                        // keeps the later steps at its first position.
                        map.put(pedometer.getTime(), pedometer.getSteps());
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "Error parsing pedometer chart data from cloud: " + e.getMessage() + "\n");
                    e.printStackTrace();
                }
            }
            // Called only after the whole array is processed, so the chart is drawn once per
            // response.
            plotGraph();
        }
    }
}
