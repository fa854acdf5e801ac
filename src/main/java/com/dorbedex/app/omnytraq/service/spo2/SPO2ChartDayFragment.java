/*
 * Plots SPO2 percentage readings over a time window as a line chart, taking them from a cloud
 * endpoint and falling back to the local SQLite table when the request fails. onCreateView fixes
 * the window (the last 24 hours unless arguments give one) and reads the base URL. onViewCreated
 * then starts a Volley GET whose JSON array reaches onResponse, or whose failure reaches
 * onErrorResponse, and both end in plotDailyGraph. Readings travel as a time-to-value map held in
 * the shared field map, whose insertion order becomes the x-axis order. The lifecycle methods must
 * set the window, URL and chart views before any request or plot runs.
 */
package com.dorbedex.app.omnytraq.service.spo2;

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
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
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
import com.dorbedex.app.omnytraq.msg.entities.Spo2;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPO2ChartDayFragment extends Fragment implements
		Response.Listener<JSONArray>, Response.ErrorListener {

	/**
	 * Also set as the Volley request tag, so this fragment's requests can be cancelled together by
	 * tag.
	 */
	public static final String TAG = "OMNYTRAQ.SPO2ChartDayFragment";
	private static final String COL_RING_ID = "ringId";
	private static final String COL_TIME = "insertTime";
	/**
	 * Timeout for each attempt of the cloud request: 15 seconds.
	 */
	private static final int MY_SOCKET_TIMEOUT_MS = 15000;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms per hour, so a day is 86,400,000 ms and a week 604,800,000 ms.
	 */
	private static long HOUR_IN_MILLIS = 60 * 60 * 1000;
	private static long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
	private static long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
	/**
	 * 2,629,746,000 ms is 30.436875 days, the mean Gregorian month of 365.2425 / 12 days.
	 */
	private static long MONTH_IN_MILLIS = 2629746000L;
	private String chartType = "";

	// Declaration of LineChart
	LineChart lineChart = null;
	BarChart barChart = null;

	SessionManager manager = new SessionManager();

	/**
	 * Window bounds in epoch milliseconds, used inclusively by the database query and sent as
	 * from/to to the cloud.
	 */
	public long startMillis;
	public long endMillis;
	/**
	 * Time in ms mapped to SPO2 value, rebuilt on each load; a LinkedHashMap keeps arrival order,
	 * which sets the x-axis order.
	 */
	Map<Long, Integer> map = null;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Replaced by the "dataSetLabel" argument when a start time is passed, and Bundle.getString
	 * gives null if that key is absent.
	 */
	public String dataSetLabel = "456";
	private RequestQueue mQueue;
	/**
	 * Static, so every instance shares it; if reading the property throws, it keeps its earlier
	 * value, or null.
	 */
	private static String cloudURL;

	/**
	 * Lets setUserVisibleHint replot once; plotDailyGraph clears it after each plot.
	 */
	boolean userVisibility = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		startMillis = System.currentTimeMillis() - DAY_IN_MILLIS;
		endMillis = System.currentTimeMillis();

		// getLong returns 0 for a missing key, so an absent or zero startTime keeps the 24-hour
		// default; endTime is not checked and becomes 0 if absent.
		if (this.getArguments() != null
				&& this.getArguments().getLong("startTime") != 0) {
			startMillis = this.getArguments().getLong("startTime");
			endMillis = this.getArguments().getLong("endTime");
			chartType = this.getArguments().getString("chartType");
			dataSetLabel = this.getArguments().getString("dataSetLabel");

			Log.i(TAG, "startMillis:: >> " + startMillis);
			Log.i(TAG, "endMillis:: >> " + endMillis);
			Log.i(TAG, "chartType:: >> " + chartType);
			Log.i(TAG, "dataSetLabel:: >> " + dataSetLabel);
		} else {
			chartType = ChartType.DAY.toString();
		}
		try {
			cloudURL = FileUtil.getProperty("uploadUrl", this.getActivity()
					.getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inflater.inflate(R.layout.linechart_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		lineChart = (LineChart) view.findViewById(R.id.chart);
		barChart = (BarChart) view.findViewById(R.id.barChart);

		long currentTimeInMillis = System.currentTimeMillis();
		// Only the text "true", in any case, turns on remote mode; null or any other value uses
		// the local path.
		String remoteRingMonitoringEnabled = manager
				.getPreferences(getActivity(), "remoteRingMonitoring");

		if (remoteRingMonitoringEnabled != null
				&& remoteRingMonitoringEnabled.equalsIgnoreCase("true")) {
			// Remote mode always asks for the 24 hours before now, whatever the arguments say,
			// while onErrorResponse falls back to startMillis..endMillis.
			getFromCloud(currentTimeInMillis - DAY_IN_MILLIS,
					currentTimeInMillis);
		} else {
			// Local mode reads the database first, then plotGraph still queries the cloud, and
			// whichever callback fires replaces map before plotting.
			map = getAllSPO2Values(endMillis, startMillis);
			plotGraph();
		}
	}

	private void plotGraph() {
		lineChart.setNoDataText("Loading data...");
		getFromCloud(startMillis, endMillis);
	}

	private void plotDailyGraph(Map<Long, Integer> map2) {
		// Date of the end of the range, or "Today"
		SimpleDateFormat df = new SimpleDateFormat("M/d/yy");
		String label = df.format(new Date(endMillis));
		if (label.equals(df.format(new Date()))) {
			label = "Today";
		}

		List<Entry> entries = getDailyEntries(map2);
		// Creating LineDataSet Object to fill the chart
		LineDataSet lineDataSet = new LineDataSet(entries, "SPO2 - " + label);
		// set color of the chart
		lineDataSet.setColor(Color.parseColor("#80404fbf"));
		// changing the width of line
		lineDataSet.setLineWidth(2f);
		lineDataSet.setValueTextSize(12);
		lineDataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
		lineDataSet.setHighlightEnabled(true);
		lineDataSet.setCircleRadius(1f);

		// Creating an array object to specify labels for the data in x-axis.
		List<String> labels = getDailyLabels(map2);

		// Providing labels and data to the LineData object
		LineData lineData = new LineData(labels, lineDataSet);
		lineData.setHighlightEnabled(true);
		lineData.setValueTextSize(10);
		// Adding data to the lineChart object
		lineChart.setData(lineData);

		// To set the description for the lineChart object
		lineChart.setDescription("");
		// To set animation on the lineChart object
		lineChart.animateXY(500, 10);
		// Pinch zoom stretches time only and keeps the percentage scale fixed.
		lineChart.setScaleXEnabled(true);
		lineChart.setScaleYEnabled(false);

		// Replaces the "Loading data..." text that plotGraph set.
		if (entries != null && entries.isEmpty()) {
			lineChart.setNoDataText("No data available");
		}

		// get the legend
		Legend l = lineChart.getLegend();
		l.setTextSize(10f);
		l.setTextColor(Color.parseColor("#FFFFFF"));

		// modify the left axis
		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setTextSize(12);
		leftAxis.setTextColor(Color.GRAY);
		leftAxis.setDrawGridLines(false);
		leftAxis.setAxisLineColor(Color.BLACK);

		// modify the right axis
		YAxis rightAxis = lineChart.getAxisRight();
		rightAxis.setTextSize(12);
		rightAxis.setTextColor(Color.GRAY);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisLineColor(Color.BLACK);

		XAxis xAxis = lineChart.getXAxis();
		xAxis.setTextSize(12);
		xAxis.setTextColor(Color.GRAY);
		xAxis.setDrawGridLines(false);
		xAxis.setAxisLineColor(Color.BLACK);
		
		// One setUserVisibility(true) gives at most one replot on the next visibility change.
		userVisibility = false;
	}

	public void setUserVisibility(boolean userVisibility) {
		this.userVisibility = userVisibility;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && userVisibility) {
			plotGraph();
		}
	}

	private List<String> getDailyLabels(Map<Long, Integer> map2) {
		List<String> labels = new ArrayList<String>();
		// Labels use the 24-hour clock, one for each map key, in map order.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// A failed read (null) gives no labels, as getDailyEntries gives no entries.
		Set<Long> keys = map2 == null ? Collections.<Long>emptySet() : map2.keySet();
		for (Iterator<Long> it = keys.iterator(); it.hasNext();) {
			Long keyItem = (Long) it.next();
			labels.add(sdf.format(new Date(keyItem)));
		}
		Log.i(TAG, "labels size:: > " + labels.size());
		return labels;
	}

	private List<Entry> getDailyEntries(Map<Long, Integer> map2) {
		List<Entry> entries = new ArrayList<Entry>();
		// A null map gives an empty list rather than failing.
		if (map2 != null) {
			int i = 0;
			Iterator<Integer> it = map2.values().iterator();
			while (it.hasNext()) {
				Integer value = it.next();
				if (value != null) {
					// i counts only added entries, so x indices stay consecutive: values [97,
					// null, 95] give (97, 0) and (95, 1).
					entries.add(new Entry(value.intValue(), i));
					i++;
				}
			}
		}
		Log.i(TAG, "entries:: " + entries.size());
		return entries;
	}

	/**
	 * Takes the end bound first; callers pass (endMillis, startMillis). Returns null on any
	 * exception and an empty map when no rows match.
	 */
	private Map<Long, Integer> getAllSPO2Values(long endDate, long startDate) {
		Map<Long, Integer> values = null;
		Cursor cursor = null;
		try {
			dbHelper = new DatabaseHelper(this.getActivity()
					.getApplicationContext());
			db = dbHelper.getReadableDatabase();
			values = new LinkedHashMap<Long, Integer>();

			String ringId = manager.getPreferences(this.getActivity()
					.getApplicationContext(), COL_RING_ID);
			// Falls back to the associated ring's id when no ringId preference is stored.
			if (ringId == null || ringId.isEmpty()) {
				ringId = manager.getPreferences(this.getActivity()
						.getApplicationContext(), "associatedRingId");
			}

			// Both time bounds are inclusive in BETWEEN, and rows come in _id order rather than
			// time order.
			String query = "SELECT spo2Percentage, " + COL_TIME
					+ " FROM spo2"
					+ " WHERE " + COL_RING_ID + " = ?"
					+ " AND " + COL_TIME + " BETWEEN " + startDate + " AND "
					+ endDate + " ORDER BY _id ASC";
			// String.valueOf turns a null ringId into the text "null".
			cursor = db.rawQuery(query,
					new String[] { String.valueOf(ringId) });
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				Integer value = cursor.getInt(0);
				Long time = cursor.getLong(1);
				// A repeated insertTime keeps its first position but takes the later row's value.
				values.put(time, value);
				cursor.moveToNext();
			}
			Log.i(TAG, "total rows returned: " + values.size());
			cursor.close();
		} catch (Exception e) {
			Log.w(TAG, "Exception fetching from DB: " + e.getMessage());
			return null;
		} finally {
			// Runs on both success and failure, so the cursor and database are released either
			// way.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return values;
	}

	private void getFromCloud(long startDate, long endDate) {
		// The queue comes from a shared singleton, so requests from many screens go through one
		// queue.
		mQueue = CustomVolleyRequestQueue
				.getInstance(this.getActivity().getApplicationContext())
				.getRequestQueue();

		String ringId = manager.getPreferences(this.getActivity()
				.getApplicationContext(), COL_RING_ID);
		if (ringId == null || ringId.isEmpty()) {
			ringId = manager.getPreferences(this.getActivity()
					.getApplicationContext(), "associatedRingId");
		}

		// Example: from 1000 to 2000 gives cloudURL + "spo2/<ringId>/query?from=1000&to=2000".
		String url = cloudURL + "spo2/" + ringId + "/query";
		url += "?from=" + startDate + "&to=" + endDate;
		CustomJSONArrayRequest jsonArrayRequest = new CustomJSONArrayRequest(
				Request.Method.GET, url, null, this, this);
		jsonArrayRequest.setTag(TAG);
		// Retries and backoff use Volley's defaults; only the timeout is raised.
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
				MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		mQueue.add(jsonArrayRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// networkResponse is null when no HTTP reply arrived, for example on a timeout.
		if (error.networkResponse != null) {
			Log.e(TAG, new String(error.networkResponse.data)
					+ ", statusCode: " + error.networkResponse.statusCode);
		}
		// Any failed request is answered with the local readings for the stored window.
		map = getAllSPO2Values(endMillis, startMillis);
		plotDailyGraph(map);
	}

	@Override
	public void onResponse(JSONArray response) {
		Log.i(TAG, "Response length in SPO2 Chart Frag: " + response.length());
		if (response != null) {
			// Each response builds a fresh map; elements that fail to parse are logged and
			// skipped, so the rest still plot.
			map = new LinkedHashMap<Long, Integer>();
			for (int i = 0; i < response.length(); i++) {
				try {
					Spo2 spo2 = Spo2.fromJSONObject((JSONObject) response
							.get(i));

					if (spo2 != null) {
						map.put(spo2.getTime(), spo2.getValue());
					}
				} catch (JSONException e) {
					Log.i(TAG, "Error parsing SPO2 chart data from cloud: "
							+ e.getMessage() + "\n");
					e.printStackTrace();
				}
			}
			plotDailyGraph(map);
		}
	}

}
