/*
 * Shows three line charts of heart-rate-variability data for one time window: beats missed,
 * inter-beat interval and beat count. The window defaults to the last 24 hours unless a non-zero
 * startTime argument is given. onViewCreated asks the cloud REST endpoint through Volley. A
 * success parses the JSON array into a time-keyed record map and merges records that share a time.
 * A failure falls back to the local bmdt table for startMillis..endMillis. Both paths store the
 * records in the shared map field and pass them to plotAllGraphs, which splits them into three
 * series and styles each chart. cloudURL must be loaded in onCreateView before any request is
 * built.
 */
package com.dorbedex.app.omnytraq.service.heartRateVariance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.dorbedex.app.omnytraq.msg.entities.ChartType;
import com.dorbedex.app.omnytraq.msg.entities.HeartRateVariability;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HrvDayChartFragment extends Fragment implements Response.Listener<JSONArray>,
        Response.ErrorListener {
    private static final String TAG = "HrvDayChartFragment";
    /**
     * Bounds of the charted window in epoch milliseconds. They default to the last 24 hours and
     * are replaced by the startTime and endTime arguments when startTime is non-zero.
     */
    public long startMillis;
    public long endMillis;
    //chart objects
    LineChart beatsMissedChart;
    LineChart deltaTChart;
    LineChart numBeatsChart;

    private DatabaseHelper dbHelper;
    private Context m_context;
    private SQLiteDatabase db;
    /**
     * Keys of the map built by extractHRVData; plotAllGraphs reads each series back with the same
     * keys.
     */
    private static final String NUM_BEATS_NAME = "numBeats";
    private static final String BM_NAME = "bm";
    private static final String DT_NAME = "dt";

    private static long HOUR_IN_MILLIS = 3600000;
    private static long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
    private static long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
    private static long MONTH_IN_MILLIS = 2629746000L;

    private String chartType = "";

    SessionManager manager = new SessionManager();
    /**
     * Latest records keyed by time. It is a LinkedHashMap so charts follow the order in which
     * records arrived. Each response or local read replaces it whole.
     */
    Map<Long, HeartRateVariability> map = new LinkedHashMap<>();
    private RequestQueue mQueue;
    private static final int MY_SOCKET_TIMEOUT_MS = 15000;

    public void setUserVisibility(boolean userVisibility) {
        this.userVisibility = userVisibility;
    }

    /**
     * Gate for setUserVisibleHint. Becoming visible replots only after this is set true through
     * setUserVisibility, and every plot sets it back to false.
     */
    boolean userVisibility = false;

    /**
     * Base of the REST address, read in onCreateView. It is static, so a failed read leaves
     * whatever value an earlier instance loaded, or null on first use.
     */
    private static String cloudURL;

    public HrvDayChartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.hrv_charts, null);

        m_context = getActivity().getApplicationContext();

        // The default window is the 24 hours up to now. Arguments override it only with a non-zero
        // startTime, and endTime is then taken as given, which is 0 if absent.
        startMillis = System.currentTimeMillis() - DAY_IN_MILLIS;
        endMillis = System.currentTimeMillis();

        if (getArguments() != null && getArguments().getLong("startTime") != 0) {
            startMillis = getArguments().getLong("startTime");
            endMillis = getArguments().getLong("endTime");
            chartType = getArguments().getString("chartType");
            Log.i(TAG, "startMillis:: >> " + startMillis);
            Log.i(TAG, "endMillis:: >> " + endMillis);
            Log.i(TAG, "chartType:: >> " + chartType);
        } else {
            chartType = ChartType.DAY.toString();
        }


        // Must run before any getFromCloud call, which onViewCreated makes right after this
        // returns.
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        beatsMissedChart = (LineChart) view.findViewById(R.id.beatsMissedChart);
        deltaTChart = (LineChart) view.findViewById(R.id.deltaTChart);
        numBeatsChart = (LineChart) view.findViewById(R.id.numBeatsChart);

        long currentTime = System.currentTimeMillis();

        // With remote ring monitoring on, the request covers the last 24 hours from now regardless
        // of startMillis and endMillis. Otherwise plotGraph shows a loading text and asks for
        // startMillis..endMillis.
        String remoteRingMonitoring = manager.getPreferences(getActivity(),
                "remoteRingMonitoring");
        if (remoteRingMonitoring != null && remoteRingMonitoring.equalsIgnoreCase("true")) {
            getFromCloud(currentTime - DAY_IN_MILLIS, currentTime);
        }else {
            plotGraph();
        }

    }

    /**
     * Splits records into three series that share the same time keys and order. A null map returns
     * null, which plotAllGraphs treats as no data. Example: a record at time 100 with bm 2,
     * variance 40 and 60 beats adds 100→2, 100→40 and 100→60 to the three maps.
     */
    private Map<String, Map<Long, Integer>> extractHRVData(Map<Long, HeartRateVariability> map) {
        if (map != null) {
            Map<String, Map<Long, Integer>> hrvData = new HashMap<>();
            Map<Long, Integer> bm = new LinkedHashMap<>();
            Map<Long, Integer> dt = new LinkedHashMap<>();
            Map<Long, Integer> numBeats = new LinkedHashMap<>();

            for (HeartRateVariability hrv : map.values()) {
                bm.put(hrv.getTime(), hrv.getBeatsMissed());
                dt.put(hrv.getTime(), hrv.getVariance());
                numBeats.put(hrv.getTime(), hrv.getNumBeats());
            }

            hrvData.put(BM_NAME, bm);
            hrvData.put(DT_NAME, dt);
            hrvData.put(NUM_BEATS_NAME, numBeats);

            return hrvData;
        }else {
            return null;
        }
    }

    private void plotGraph() {
        // This text stays until setData runs on success or on the local fallback.
        beatsMissedChart.setNoDataText("Loading data...");
        deltaTChart.setNoDataText("Loading data...");
        numBeatsChart.setNoDataText("Loading data...");
        getFromCloud(startMillis, endMillis);
    }

    private void plotAllGraphs(Map<Long, HeartRateVariability> hrvMap) {
        Map<String, Map<Long, Integer>> hrvData = extractHRVData(hrvMap);
        // A failed read leaves the charts with their no-data text.
        if (hrvData == null) {
            return;
        }
        plotDailyGraph(beatsMissedChart, hrvData.get(BM_NAME), "Beats Missed");
        plotDailyGraph(deltaTChart, hrvData.get(DT_NAME), "IBI(ms)");
        plotDailyGraph(numBeatsChart, hrvData.get(NUM_BEATS_NAME), "# of Beats");
    }

    /**
     * Builds one chart from a time-keyed series. Values become y and their index becomes x. The
     * labels come from every key, and a null value leaves its label without a point.
     */
    private void plotDailyGraph(LineChart graph, Map<Long, Integer> map, String yAxisLabel) {
        List<Entry> entries = getDailyEntries(map);
        //graph properties
        LineDataSet dataSet = new LineDataSet(entries, yAxisLabel);
        dataSet.setColor(Color.parseColor("#80404fbf"));
        dataSet.setLineWidth(2f);
        dataSet.setValueTextSize(12f);
        dataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
        dataSet.setHighlightEnabled(true);
        dataSet.setCircleRadius(1);

        // Labels and entries iterate the same map in the same order, so the label at index i
        // belongs to the entry with x = i.
        List<String> xVals = getDailyLabels(map);
        LineData lineData = new LineData(xVals, dataSet);
        lineData.setHighlightEnabled(true);
        lineData.setValueTextSize(10f);
        graph.setData(lineData);
        graph.setDescription("");
        graph.animateXY(500, 10);
        graph.setScaleXEnabled(true);
        graph.setScaleYEnabled(false);

        // getDailyEntries never returns null, so only an empty series sets this text.
        if (entries != null && entries.isEmpty()) {
            graph.setNoDataText("No data available");
        }

        Legend legend = graph.getLegend();
        legend.setTextSize(10f);
        legend.setTextColor(Color.parseColor("#FFFFFF"));

        YAxis yLAxis = graph.getAxisLeft();
        yLAxis.setTextSize(12f);
        yLAxis.setTextColor(Color.GRAY);
        yLAxis.setDrawGridLines(false);
        yLAxis.setAxisLineColor(Color.BLACK);

        YAxis yRAxis = graph.getAxisRight();
        yRAxis.setTextSize(12f);
        yRAxis.setTextColor(Color.GRAY);
        yRAxis.setDrawGridLines(false);
        yRAxis.setAxisLineColor(Color.BLACK);

        XAxis xl = graph.getXAxis();
        xl.setTextSize(12f);
        xl.setTextColor(Color.GRAY);
        xl.setDrawGridLines(false);
        xl.setAxisLineColor(Color.BLACK);

        // Clears the gate, so a later visibility change does not replot until
        // setUserVisibility(true) is called again.
        userVisibility = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && userVisibility) {
            plotGraph();
        }
    }

    private List<String> getDailyLabels(Map<Long, Integer> map) {
        List<String> labels = new ArrayList<>();
        // Formats each key in the device's default time zone. There is one label per key,
        // including keys whose value is null.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        for (Long time : map.keySet()) {
            labels.add(sdf.format(new Date(time)));
        }
        return labels;
    }

    /**
     * Skips null values but still advances the index, so each entry stays at its time's label.
     * Example: values [5, null, 7] give entries (5,0) and (7,2).
     */
    private List<Entry> getDailyEntries(Map<Long, Integer> map) {
        List<Entry> entries = new ArrayList<>();
        if (map != null) {
            int i = 0;
            for (Integer val : map.values()) {
                if (val != null) {
                    entries.add(new Entry(val, i));
                }
                i++;
            }
        }
        return entries;
    }

    /**
     * Local fallback for the cloud request. The end time comes first in the parameters, but the
     * query still uses BETWEEN startTime AND endTime, both inclusive. Any exception returns null.
     */
    private Map<Long, HeartRateVariability> getAllHRVData(long endTime, long startTime) {
        Map<Long, HeartRateVariability> hrvMap = null;
        try {
            dbHelper = DatabaseHelper.getInstance(m_context);
            db = dbHelper.getReadableDatabase();
            hrvMap = new LinkedHashMap<>();

            String ringId = manager.getPreferences(getActivity().getApplicationContext(),
                    "ringId");
            // A missing or empty ringId falls back to the associatedRingId preference.
            ringId = ((ringId == null || ringId.isEmpty()) ? manager.getPreferences
                    (getActivity().getApplicationContext(), "associatedRingId")
                    : ringId);

            // The ring id is a bound argument, while the long times are concatenated into the SQL.
            // ORDER BY _id gives insertion order. A row whose time was already seen replaces that
            // record but keeps its first position in the LinkedHashMap.
            String query = "SELECT numBeats, beatsMissed, variance, insertTime, ringId, userId"
                    + " FROM bmdt WHERE ringId = ?"
                    + " AND insertTime BETWEEN " + startTime + " AND "
                    + endTime + " ORDER BY _id ASC";
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(ringId)});
            c.moveToFirst();
            Log.i(TAG, "hrv count: " + c.getCount());
            // The loop runs getCount times after moveToFirst, so an empty result returns an empty
            // map, not null.
            for (int i = 0; i < c.getCount(); i++) {
                int numBeats = c.getInt(0);
                int beatsMissed = c.getInt(1);
                int variance = c.getInt(2);
                long time = c.getLong(3);
                String ringID = c.getString(4);
                String userId = c.getString(5);

                HeartRateVariability hrv = new HeartRateVariability();
                hrv.setBeatsMissed(beatsMissed);
                hrv.setVariance(variance);
                hrv.setNumBeats(numBeats);
                hrv.setTime(time);
                hrv.setRingId(ringID);
                hrv.setUserId(userId);

                hrvMap.put(time, hrv);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // db is a field; closing it ends only this read's use of the shared helper's connection.
            if (db != null) {
                db.close();
            }
        }
        return hrvMap;
    }

    private void getFromCloud(long startTime, long endTime) {
        mQueue = CustomVolleyRequestQueue.getInstance(getActivity()
                .getApplicationContext()).getRequestQueue();
        String ringId = manager.getPreferences(getActivity().getApplicationContext(),
                "ringId");
        ringId = ((ringId == null || ringId.isEmpty()) ? manager.getPreferences
                (getActivity().getApplicationContext(), "associatedRingId")
                : ringId);
        // Address is cloudURL + heartRateVar/<ring>/query?from=<start>&to=<end>. Example: a window
        // of 1000..2000 ms ends in from=1000&to=2000.
        String url = cloudURL + "heartRateVar/" + ringId + "/query?from=" + startTime + "&to="
                + endTime;

        // The fragment is both the success and the error listener, so the reply lands in
        // onResponse or onErrorResponse.
        CustomJSONArrayRequest jsObjRequest = new CustomJSONArrayRequest(Request.Method
                .GET, url, null,
                this, this);

        // The tag lets the queue cancel these requests with cancelAll(TAG).
        jsObjRequest.setTag(TAG);
        int socketTimeout = MY_SOCKET_TIMEOUT_MS;
        // Each attempt waits up to 15 s; the retry count and backoff use Volley's defaults.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        // Access the RequestQueue through your singleton class.
        mQueue.add(jsObjRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // networkResponse is null when no HTTP reply arrived, as on a timeout, so only replies
        // from the server are logged.
        if (error.networkResponse != null) {
            Log.e(TAG, new String(error.networkResponse.data) + ", statusCode: " + error
                    .networkResponse.statusCode);
        }
        // Reads the local table for startMillis..endMillis, not the window of the failed request.
        // A null result leaves the charts as they were.
        map = getAllHRVData(endMillis, startMillis);
        plotAllGraphs(map);
    }

    @Override
    public void onResponse(JSONArray response) {
        Log.i(TAG, "Response length in HRV Chart Frag: " + response.length());
        if (response != null) {
            // A fresh map, so records from an earlier response do not mix in.
            map = new LinkedHashMap<>();
            HeartRateVariability hrv;

            for (int i = 0; i < response.length(); i++) {
                try {
                    hrv = HeartRateVariability.fromJSONObject((JSONObject) response.get(i));
                    if (hrv != null) {
                        // Records that share a time merge, and later non-null fields win. Example:
                        // {time 100, bm 2} followed by {time 100, variance 40} leaves one record
                        // with bm 2 and variance 40.
                        if (map.containsKey(hrv.getTime())) {
                            HeartRateVariability heartRateVariability = map.get(hrv.getTime());
                            if (hrv.getBeatsMissed() != null) {
                                heartRateVariability.setBeatsMissed(hrv.getBeatsMissed());
                            }
                            if (hrv.getVariance() != null) {
                                heartRateVariability.setVariance(hrv.getVariance());
                            }
                            if (hrv.getNumBeats() != null) {
                                heartRateVariability.setNumBeats(hrv.getNumBeats());
                            }
                            map.put(hrv.getTime(), heartRateVariability);
                        } else {
                            map.put(hrv.getTime(), hrv);
                        }
                    }


                } catch (JSONException e) {
                    // A bad element is logged and skipped, and the remaining elements still load.
                    Log.i(TAG, "Error parsing HRV chart data from cloud: " + e.getMessage() +
                            "\n");
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "" + map);
            plotAllGraphs(map);
        }

    }
}
