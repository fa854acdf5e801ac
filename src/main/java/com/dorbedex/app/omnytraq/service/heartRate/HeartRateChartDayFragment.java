/*
 * Plots the current ring's heart rate readings as a line chart. It fetches them from the cloud
 * first and falls back to the local SQLite table when the request fails. onCreateView sets the
 * range, which is the last 24 hours unless arguments give a start time, and reads the base URL;
 * onViewCreated binds the charts and starts a request. The Volley callbacks fill the shared map
 * keyed by insert time, and plotDailyGraph turns it into entries and time labels. ChartsActivity
 * can set the range and the visibility flag so that the next visible hint fetches again.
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
import com.dorbedex.app.omnytraq.msg.entities.HeartRate;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateChartDayFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener {
	/**
	 * The int products fit: a day is 86,400,000 ms and a week 604,800,000 ms, both below the int
	 * maximum of about 2.147 billion.
	 */
	private static long DAY_IN_MILLIS = 24*60*60*1000;
	private static long WEEK_IN_MILLIS = 7 * 24*60*60*1000;
	private static long MONTH_IN_MILLIS = 2629746000L;
	private static long HOUR_IN_MILLIS = 60*60*1000;

	/** Private fields */
	private static final int MY_SOCKET_TIMEOUT_MS = 15000;
	public static final String TAG = "OMNYTRAQ.HeartRateChartDayFragment";
	private static final String TABLE_HEART_RATE = "heartRate";
	private static final String COL_RING_ID = "ringId";
	private static final String COL_RATE = "rate";
	private static final String COL_TIME = "insertTime";
	/**
	 * This is static and shared by all instances. onCreateView sets it and getFromCloud reads it,
	 * so a failed property read leaves an earlier instance's value, or null.
	 */
	private static String cloudURL;

	/** Db related fields */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	/**
	 * These are public so ChartsActivity can set a new range before a replot; both hold epoch
	 * milliseconds.
	 */
	public long startMillis;
	public long endMillis;
	private String chartType = "";

	LineChart lineChart = null;
	BarChart barChart = null;

	SessionManager manager = new SessionManager();
	/**
	 * This holds the data last plotted, built by onResponse from the cloud or by the database
	 * fallback in onErrorResponse.
	 */
	Map<Long, Integer> map = null;
	private RequestQueue mQueue;
	public String dataSetLabel = "456";
	/**
	 * This flag requests a replot. setUserVisibility sets it, setUserVisibleHint checks it, and it
	 * stays true until plotDailyGraph finishes.
	 */
	boolean userVisibility = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no usable arguments the range ends now and starts 86,400,000 ms earlier.
		startMillis = System.currentTimeMillis() - DAY_IN_MILLIS;
		endMillis = System.currentTimeMillis();
		// A start time of 0 counts as absent, so the end time, chart type and label are read only
		// with a nonzero start.
		if(getArguments()!=null && (getArguments().getLong("startTime") != 0)){
			startMillis = getArguments().getLong("startTime");
			endMillis = getArguments().getLong("endTime");
			chartType  =getArguments().getString("chartType");
			dataSetLabel = getArguments().getString("dataSetLabel");
			Log.i(TAG, "startMillis:: >> " + startMillis);
			Log.i(TAG, "endMillis:: >> " + endMillis);
			Log.i(TAG, "chartType:: >> " + chartType);
			Log.i(TAG, "dataSetLabel:: >> " + dataSetLabel);
		}
		else{
			chartType = ChartType.DAY.toString();
		}

		try {
			cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Inflating with a null parent means the layout root's params are not resolved against the
		// container.
		return inflater.inflate(R.layout.linechart_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		lineChart = (LineChart) view.findViewById(R.id.chart);
		barChart = (BarChart) view.findViewById(R.id.barChart);

		long now = System.currentTimeMillis();

		// In remote monitoring mode the chart always shows the last 24 hours, also when the cloud
		// fails and the local database is read, and ignores the configured range.
		String remoteRingPref = manager.getPreferences(getActivity(), "remoteRingMonitoring");
		if (remoteRingPref != null && remoteRingPref.equalsIgnoreCase("true")) {
			startMillis = now - DAY_IN_MILLIS;
			endMillis = now;
			getFromCloud(startMillis, endMillis);
		} else {
			// Outside remote mode, the range from onCreateView, or one that ChartsActivity set, is
			// kept.
			plotGraph();
		}
	}

	/**
	 * Shows a loading message and requests the chart data for the
	 * current time range from the cloud.
	 */
	private void plotGraph(){
		// This placeholder shows until plotDailyGraph sets data.
		lineChart.setNoDataText("Loading data...");
		getFromCloud(startMillis, endMillis);
	}

	private void plotDailyGraph(final Map<Long, Integer> map) {
		// The title uses the end date as M/d/yy in the default time zone, or "Today" when that
		// matches the current date. For example, an end time on the current day gives "Heart Rate
		// - Today".
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy");
		String label = formatter.format(new Date(endMillis));
		String today = formatter.format(new Date());

		if (label.equals(today)) {
			label = "Today";
		}

		// Entries and labels both walk the map in insertion order: ascending _id from the
		// database, or array order from the cloud.
		List<Entry> dailyEntries = getDailyEntries(map);

		LineDataSet dataSet = new LineDataSet(dailyEntries, "Heart Rate - "+label); // add entries to dataset
		dataSet.setColor(Color.parseColor("#80404fbf"));
		dataSet.setLineWidth(2f);
		dataSet.setValueTextSize(12f);
		dataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
		dataSet.setHighlightEnabled(true);
		dataSet.setCircleRadius(1f);

		List<String> labels = getDailyLabels(map);

		// This older chart API pairs a list of x labels with entries whose x value is an index
		// into that list.
		LineData lineData = new LineData(labels, dataSet);
		lineData.setHighlightEnabled(true);
		lineData.setValueTextSize(10f);

		lineChart.setData(lineData);
		lineChart.invalidate();
		lineChart.setDescription("");
		lineChart.animateXY(500, 10);
		lineChart.setScaleXEnabled(true);
		lineChart.setScaleYEnabled(false);

		// getDailyEntries always returns a list, so a null map also ends up here and replaces the
		// loading text.
		if (dailyEntries != null && dailyEntries.isEmpty()) {
			lineChart.setNoDataText("No data available");
		}

		/** Set legend */
		Legend legend = lineChart.getLegend();
		legend.setTextSize(10f);
		legend.setTextColor(Color.parseColor("#FFFFFF"));

		/** Adjust y-axis labels */
		YAxis yAxisLeft = lineChart.getAxisLeft();
		yAxisLeft.setTextSize(12f);
		yAxisLeft.setTextColor(Color.GRAY);
		yAxisLeft.setDrawGridLines(false);
		yAxisLeft.setAxisLineColor(Color.BLACK);

		/** Adjust y-axis labels */
		YAxis yAxisRight = lineChart.getAxisRight();
		yAxisRight.setTextSize(12f);
		yAxisRight.setTextColor(Color.GRAY);
		yAxisRight.setDrawGridLines(false);
		yAxisRight.setAxisLineColor(Color.BLACK);

		/** Adjust x-axis labels */
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setTextSize(12f);
		xAxis.setTextColor(Color.GRAY);
		xAxis.setDrawGridLines(false);
		xAxis.setAxisLineColor(Color.BLACK);

		// The flag is cleared only after plotting, so a visible hint while a request is pending
		// can start another fetch.
		userVisibility = false;
	}
	public void setUserVisibility(boolean visible) {

		userVisibility = visible;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && userVisibility) {
			plotGraph();
		}

	}
	/**
	 * Each key is formatted as HH:mm:ss in the default time zone, so a reading at 14:05:09 local
	 * time gives "14:05:09". A null map gives an empty list.
	 */
	private List<String> getDailyLabels(final Map<Long, Integer> rates) {
		List<String> labels = new ArrayList<>();

		if (rates != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			Set<Long> times = rates.keySet();
			for (long time : times) {
				labels.add(formatter.format(new Date(time)));
			}
		}

		Log.i(TAG, "labels size:: > "+ labels.size());
		return labels;
	}
	/**
	 * Each non-null value becomes an Entry whose x index counts up from 0, so rates {t1: 72, t2:
	 * 75} give (72, 0) and (75, 1).
	 */
	private List<Entry> getDailyEntries(final Map<Long, Integer> rates) {
		List<Entry> entries = new ArrayList<>();

		if (rates != null) {
			int i = 0;
			Collection<Integer> values = rates.values();
			for (Integer value : values) {
				if (value != null) {
					entries.add(new Entry(value, i++));
				}
			}
		}

		Log.i(TAG, "entries:: "+ entries.size());
		return entries;
	}
	/**
	 * Reads the heart rate values of the current ring, whose id is taken
	 * from the saved SharedPreferences, from the local database.
	 *
	 * @return insert time mapped to rate, or null if the database read fails
	 */
	private Map<Long, Integer> getAllHeartRateValues(long endTime, long startTime) {
		Cursor cursor = null;
		Map<Long, Integer> map = null;
		try {
			dbHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());

			db = dbHelper.getReadableDatabase();
			map = new LinkedHashMap<>();

			// This falls back to "associatedRingId" when "ringId" is missing or empty, the same
			// rule getFromCloud uses.
			String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
			if (ringId == null || ringId.isEmpty()) {
				ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
			}

			// The ring id is a bound parameter and the two longs are written into the text;
			// BETWEEN includes both bounds.
			String sql = "SELECT "+COL_RATE + ", "+COL_TIME
					+" FROM "+ TABLE_HEART_RATE
					+" WHERE "+ COL_RING_ID
					+" = ?"
					+" AND "+COL_TIME+" BETWEEN "+startTime+" AND "+endTime
					+" ORDER BY _id ASC";


			cursor = db.rawQuery(sql, new String[] { String.valueOf(ringId) });
			cursor.moveToFirst();

			Integer rate = 0;
			Long time = 0l;
			int rows = cursor.getCount();
			// The loop runs by row count, so zero rows give an empty map, not null.
			for (int i = 0; i < rows; i++) {

				rate = cursor.getInt(0);
				time = cursor.getLong(1);
				// A later row with the same insert time replaces the earlier one in the map.
				if (rate != null) {
					map.put(time, rate);
				}
				cursor.moveToNext();
			}
			Log.i(TAG, "total rows returned: "+map.size());

			cursor.close();
		} catch (Exception e) {
			Log.w(TAG, "Exception fetching from DB: "+ e.getMessage());
			map = null;
		} finally {
			// Ends this read's use of the shared helper's database, also after a failure.
			if (db != null) {
				db.close();
			}
		}

		return map;
	}
	private void getFromCloud(long startTime, long endTime) {
		mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();

		String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
		if (ringId == null || ringId.isEmpty()) {
			ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
		}

		// For ring id R1 over 1000 to 2000, the base is followed by
		// heartRate/R1/query?from=1000&to=2000.
		String requestURL = cloudURL + TABLE_HEART_RATE+"/"+ringId+"/query?from="+startTime+"&to="+endTime;

		CustomJSONArrayRequest jsonArrayRequest = new CustomJSONArrayRequest(Request.Method.GET, requestURL, null, this, this);

		// The tag lets queued heart rate requests be cancelled together.
		jsonArrayRequest.setTag(TAG);
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The status and body are logged only when the server answered; timeouts and connection
		// errors have no network response.
		if (error.networkResponse != null) {
			Log.e(TAG, new String(error.networkResponse.data) +", statusCode: "+ error.networkResponse.statusCode);
		}
		// Every failure falls back to the database over the same range, with the end time first as
		// that method expects.
		map = getAllHeartRateValues(endMillis, startMillis);
		plotDailyGraph(map);
	}

	@Override
	public void onResponse(JSONArray results) {
		Log.i(TAG, "Response length in Heart Rate Chart Frag: "+ results.length());
		if (results != null) {
			// A new map replaces the old one; an item that fails to parse is logged and skipped,
			// and a repeated time keeps the last value.
			map = new LinkedHashMap<>();
			for (int i = 0; i < results.length(); i++) {
				try {
					HeartRate hr = HeartRate.fromJSONObject((JSONObject) results.get(i));
					if (hr != null) {
						map.put(hr.getTime(), hr.getHeartRate());
					}
				} catch (JSONException e) {
					Log.i(TAG, "Error parsing heart rate chart data from cloud: "
							+ e.getMessage() + "\n");
					e.printStackTrace();
				}
			}
			// This plots even when every item failed, which shows the empty-chart text.
			plotDailyGraph(map);
		}
	}
}
