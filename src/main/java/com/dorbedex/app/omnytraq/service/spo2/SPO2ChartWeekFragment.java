/*
 * Shows a bar chart of average SPO2 per calendar day over a time window, by default the seven days
 * up to now. onCreateView fixes the window and the cloud base URL. onViewCreated then either
 * requests readings from the cloud, whose onResponse fills the reading map and plots, or loads the
 * map from the local spo2 table and plots at once. Plotting walks the window in 24-hour steps,
 * giving each step an MM/dd label and a bar whose height is that day's average, from the local
 * database or, remotely, of the cloud's readings, so labels and bars share indexes. Tapping a bar turns its label back into a day range
 * and hands it to ChartsActivity for the daily chart.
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
import com.dorbedex.app.omnytraq.msg.entities.Spo2;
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

public class SPO2ChartWeekFragment extends Fragment implements
		Response.Listener<JSONArray>, Response.ErrorListener {

	// Logger
	public static final String TAG = "OMNYTRAQ.SPO2ChartWeekFragment";

	/**
	 * Bounds of the plotted window in epoch millis, set in onCreateView, so every plot call
	 * depends on that having run first.
	 */
	public long startMillis;
	public long endMillis;
	private String chartType = "";

	LineChart lineChart = null;
	BarChart barChart = null;

	private static long HOUR_IN_MILLIS = (60 * 60 * 1000);
	/**
	 * 2 * 12 hours gives 86,400,000 ms, used as a fixed 24-hour step; a week is 604,800,000 ms.
	 */
	private static long DAY_IN_MILLIS = (2 * 12 * (HOUR_IN_MILLIS));
	private static long WEEK_IN_MILLIS = (7 * (DAY_IN_MILLIS));
	private static long MONTH_IN_MILLIS = (2629746000L);

	/* Database fields */
	private static final String TABLE_HEART_RATE = "heartRate";
	private static final String COL_RATE = "rate";
	private static final String COL_TIME = "insertTime";
	private static final String COL_RING_ID = "ringId";

	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	SessionManager manager = new SessionManager();
	/**
	 * Reading time mapped to SPO2 value, filled by getAllSPO2Values or onResponse; it stays null
	 * if the database read throws.
	 */
	Map<Long, Integer> map = null;
	/** Remote ring monitoring: the bars come from the cloud's readings in map. */
	private boolean remote;

	private String dataSetLabel = "456";
	/**
	 * One-shot flag: set by setUserVisibility, consumed by setUserVisibleHint and cleared again at
	 * the end of every plot.
	 */
	boolean userVisibility = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Default window runs from exactly 7 x 24 hours ago up to the moment the view is created.
		long currentTime = System.currentTimeMillis();
		startMillis = currentTime - WEEK_IN_MILLIS; // 7 days in
																	// past
		endMillis = currentTime;
		// A missing or zero startTime argument counts as no arguments, so the default window and
		// WEEK chart type apply.
		if (getArguments() != null && getArguments().getLong("startTime") != 0) {

			startMillis = getArguments().getLong("startTime");
			endMillis = getArguments().getLong("endTime");
			chartType = getArguments().getString("chartType");
			dataSetLabel = getArguments().getString("dataSetLabel");
		} else {
			chartType = ChartType.WEEK.toString();
		}
		// cloudURL is static and shared by all instances; if reading the property fails it keeps
		// whatever value it held before.
		try {
			cloudURL = FileUtil.getProperty("uploadUrl",
					getActivity().getApplicationContext());

		} catch (IOException e) {
			e.printStackTrace();
		}

		return inflater.inflate(R.layout.barchart_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		lineChart = (LineChart) view.findViewById(R.id.chart);
		barChart = (BarChart) view.findViewById(R.id.barChart);
		String ringRemoteMode = manager.getPreferences(getActivity(),
				"remoteRingMonitoring");
		// Remote mode applies only when the preference reads "true" in any letter case.
		remote = ringRemoteMode != null
				&& ringRemoteMode.equalsIgnoreCase("true");
		if (remote) {
			getFromCloud(startMillis, endMillis);
		} else {
			// query SPO2 table for total rows between dates
			map = getAllSPO2Values(endMillis, startMillis);
			plotGraph();
		}
	}

	private void plotGraph() {
		plotWeeklyGraph();
	}

	private void plotWeeklyGraph() {

		List<BarEntry> barEntries = this.getWeeklyEntries();
		BarDataSet barDataSet = new BarDataSet(barEntries, "Average Daily SPO2");
		barDataSet.setColor(Color.parseColor("#80404fbf"));
		barDataSet.setValueTextSize(12f);
		barDataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
		barDataSet.setHighlightEnabled(true);

		// Labels come from the same stepping loop as the entries, so label i names the day of bar
		// i.
		List<String> xValues = this.getWeeklyLabels();

		BarData data = new BarData(xValues, barDataSet);
		data.setHighlightEnabled(true);
		data.setValueTextSize(10f);
		barChart.setData(data);
		barChart.setDescription("");

		barChart.animateXY(1000, 10);

		barChart.setScaleXEnabled(true);
		barChart.setScaleYEnabled(false);

		Legend l1 = barChart.getLegend();
		l1.setTextSize(10f);
		l1.setTextColor(Color.parseColor("#FFFFFF"));

		barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e, int dataSetIndex,
					Highlight h) {
				// The tapped bar's x index picks its MM/dd label back out of the chart data.
				String xAxisValue = ((BarData) barChart.getData()).getXVals()
						.get(e.getXIndex());
				Log.i(TAG, "xAxisValue:: " + xAxisValue);
				long startTime, endTime;
				// Marks the fragment as showing a day once a bar is chosen.
				chartType = "day";
				startTime = getStartMillisFromDate(xAxisValue);
				endTime = getEndMillisFromDate(xAxisValue);
				((ChartsActivity) getActivity()).callDailySPO2Graph(startTime,
						endTime);

			}

			@Override
			public void onNothingSelected() {

			}
		});

		configureYAxis(barChart);
		userVisibility = false;
	}

	public void setUserVisibility(boolean visibility) {
		userVisibility = visibility;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Replots only when the page becomes visible after setUserVisibility(true);
		// plotWeeklyGraph resets the flag, so each call allows one replot.
		if (isVisibleToUser && userVisibility) {
			plotWeeklyGraph();
		}

	}

	/**
	 * Turns an MM/dd label into 00:00:00 local time of that date in the current year; on 3
	 * January, "12/29" gives 29 December of the previous year.
	 */
	private long getStartMillisFromDate(String date) {
		StringTokenizer st = new StringTokenizer(date, "/");
		int month = Integer.parseInt(st.nextToken());
		int day = Integer.parseInt(st.nextToken());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int curMonth = Calendar.getInstance().get(Calendar.MONTH);
		// a December label seen in January belongs to the previous year
		if (month - 1 > curMonth) {
			year = year - 1;
		}
		Calendar cal = new GregorianCalendar(year, month - 1, day, 0, 0,
				0);

		return cal.getTime().getTime();
	}

	private long getEndMillisFromDate(String date) {
		StringTokenizer st = new StringTokenizer(date, "/");
		int month = Integer.parseInt(st.nextToken());
		int day = Integer.parseInt(st.nextToken());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int curMonth = Calendar.getInstance().get(Calendar.MONTH);
		// a December label seen in January belongs to the previous year
		if (month - 1 > curMonth) {
			year = year - 1;
		}
		// Same date parsing as getStartMillisFromDate, but fixed at 23:59:59 so the range covers
		// the whole day.
		Calendar cal = new GregorianCalendar(year, month - 1, day, 23, 59,
				59);

		return cal.getTime().getTime();
	}

	private List<String> getWeeklyLabels() {
		long startTime = startMillis;
		List<String> labels = new ArrayList<String>();
		// Steps stop at endMillis and at the present; with the default window, steps at now-7d
		// through now-1d give 7 labels, since now-7d plus 7 days equals endMillis and is not below
		// it.
		while ((startTime < endMillis) && (startTime < System.currentTimeMillis())) {
			// Day and month are formatted in the device's default time zone, matching how the taps
			// are parsed back.
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			Date d = new Date(startTime);
			String day = sdf.format(d);
			sdf = new SimpleDateFormat("MM");
			String month = sdf.format(d);

			labels.add(month + "/" + day);
			startTime = startTime + DAY_IN_MILLIS;
		}
		return labels;
	}

	private List<BarEntry> getWeeklyEntries() {
		long startTime = startMillis;
		List<BarEntry> entries = new ArrayList<BarEntry>();
		int i = 0;
		// Bar values come from database averages, or remotely from the readings in map.
		Log.i(TAG, "map.size() >>>>>> " + (map == null ? 0 : map.size()));
		while ((startTime < endMillis) && (startTime < System.currentTimeMillis())) {
			// Each step is widened to its full calendar day, and the database is opened and closed
			// once per day.
			long thisDayStart = getStartOfDay(new Date(startTime));
			long thisDayEnd = getEndOfDay(new Date(startTime));
			int avg = remote ? MathUtils.sumOrAverage(map, thisDayStart, thisDayEnd, true) : getAvgSPO2Value(thisDayEnd, thisDayStart);

			Log.i(TAG, "avg:: " + avg);
			// The BarEntry takes the value first and the x index second, and i matches the label
			// position.
			entries.add(new BarEntry(avg, i));

			startTime = startTime + DAY_IN_MILLIS;
			i++;
		}
		return entries;
	}

	/**
	 * Last millisecond of the given date's day in the default time zone, used as the inclusive
	 * upper bound of a day query.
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

	private void configureYAxis(BarChart chart) {

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTextSize(12f);
		leftAxis.setTextColor(Color.GRAY);
		leftAxis.setDrawGridLines(false);
		leftAxis.setAxisLineColor(Color.BLACK);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setTextSize(12f);
		rightAxis.setTextColor(Color.GRAY);
		rightAxis.setDrawGridLines(false);
		rightAxis.setAxisLineColor(Color.BLACK);

		XAxis xAxis = chart.getXAxis();
		xAxis.setTextSize(12f);
		xAxis.setTextColor(Color.GRAY);
		xAxis.setDrawGridLines(false);
		xAxis.setAxisLineColor(Color.BLACK);

	}

	/**
	 * Returns readings keyed by insert time for the given range, ordered by row id, or null if
	 * anything in the query throws.
	 */
	private Map<Long, Integer> getAllSPO2Values(long end, long start) {

		Map<Long, Integer> map = null;
		try {
			dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
			db = dbHelper.getReadableDatabase();
			map = new LinkedHashMap<Long, Integer>();
			// Uses the ring's own id, falling back to the associated ring id when none is stored.
			String ownRingId = manager.getPreferences(getActivity()
					.getApplicationContext(), "ringId");
			if (ownRingId == null || ownRingId.isEmpty()) {
				ownRingId = manager.getPreferences(getActivity()
						.getApplicationContext(), "associatedRingId");
			}
			// The ring id is bound as a parameter while the time bounds are concatenated as
			// numbers; BETWEEN includes both ends.
			String sqlQuery = "SELECT spo2Percentage, insertTime FROM spo2 WHERE ringId = ? AND "
					+ COL_TIME
					+ " BETWEEN "
					+ start
					+ " AND " + end + " ORDER BY _id ASC";
			Cursor cursor = db.rawQuery(sqlQuery,
					new String[] { String.valueOf(ownRingId) });
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				int value = cursor.getInt(0);
				long time = cursor.getLong(1);
				// Rows sharing an insert time overwrite one another, so the later row id's value
				// wins while the key keeps its first position.
				map.put(time, value);
				cursor.moveToNext();
			}
			Log.i(TAG, "total rows returned: " + map.size());
			cursor.close();
		} catch (Exception ex) {
			Log.w(TAG, "Exception fetching from DB: " + ex.getMessage());
			map = null;
		} finally {
			// The field db is closed here on both success and failure; callers reopen it through a
			// new DatabaseHelper each time.
			if (db != null) {
				db.close();
			}
		}
		return map;
	}

	/**
	 * Average SPO2 for one ring over [start, end]; any exception yields 0, the same as a zero bar.
	 */
	private int getAvgSPO2Value(long end, long start) {

		int avg = 0;
		try {
			dbHelper = new DatabaseHelper(getActivity().getApplicationContext());
			db = dbHelper.getReadableDatabase();
			String ownRingId = manager.getPreferences(getActivity()
					.getApplicationContext(), "ringId");
			if (ownRingId == null || ownRingId.isEmpty()) {
				ownRingId = manager.getPreferences(getActivity()
						.getApplicationContext(), "associatedRingId");
			}
			// AVG collapses the range to a single row, so only the first row of the cursor is
			// read.
			String sqlQuery = "SELECT AVG(spo2Percentage) FROM spo2 WHERE ringId = ? AND "
					+ COL_TIME
					+ " BETWEEN "
					+ start
					+ " AND " + end + " ORDER BY _id ASC";
			Cursor cursor = db.rawQuery(sqlQuery,
					new String[] { String.valueOf(ownRingId) });
			cursor.moveToFirst();
			Log.i(TAG, "Avg SPO2 between " + new Date(end) + " and " + new Date(start) + " is " + cursor.getInt(0));
			// The average is read as an int, so its fractional part is not kept.
			avg = cursor.getInt(0);
			cursor.close();
		} catch (Exception ex) {
			Log.w(TAG, "Exception fetching from DB: " + ex.getMessage());
			avg = 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return avg;
	}

	/**
	 * Sends an asynchronous GET whose result arrives in onResponse or onErrorResponse on this
	 * fragment.
	 */
	private void getFromCloud(long startTime, long endTime) {

		mQueue = CustomVolleyRequestQueue.getInstance(
				getActivity().getApplicationContext())
				.getRequestQueue();
		String ownRingId = manager.getPreferences(getActivity()
				.getApplicationContext(), "ringId");
		if (ownRingId == null || ownRingId.isEmpty()) {
			ownRingId = manager.getPreferences(getActivity()
					.getApplicationContext(), "associatedRingId");
		}
		// Builds the query URL, e.g. base + "spo2/<ringId>/query?from=<startTime>&to=<endTime>".
		String cloudSPO2Url = cloudURL + "spo2/" + ownRingId
				+ "/query?from=" + startTime + "&to=" + endTime;
		CustomJSONArrayRequest jsObjRequest = new CustomJSONArrayRequest(
				Request.Method.GET, cloudSPO2Url,

				null, this, this);

		// Tagging with TAG lets queued requests from this fragment be cancelled by tag.
		jsObjRequest.setTag(TAG);
		mQueue.add(jsObjRequest);
	}

	private RequestQueue mQueue;
	private static String cloudURL;

	/**
	 * Errors are only logged, so the chart keeps whatever it showed before.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Log.i(TAG, "Error fetching SPO2 chart data from cloud: "
				+ error.getMessage() + "\n");
		error.printStackTrace();

	}

	@Override
	public void onResponse(JSONArray arr) {
		Log.i(TAG, "Response length in SPO2 Chart Frag: " + arr.length());
		if (arr != null) {
			// Each response replaces the map, keeping the order of the array.
			map = new LinkedHashMap<Long, Integer>();

			for (int i = 0; i < arr.length(); i++) {
				try {
					// Entries that fail to parse are logged and skipped, and null results are
					// ignored, so the remaining readings still fill the map.
					Spo2 spo2 = Spo2.fromJSONObject((JSONObject) arr.get(i));
					if (spo2 != null) {
						map.put(spo2.getTime(), spo2.getValue());
					}
				} catch (JSONException e) {
					Log.i(TAG,
							"Error parsing SPO2 chart data from cloud: "
									+ e.getMessage() + "\n");
					e.printStackTrace();
				}
			}

			// Plots once all entries are processed, even when the map ends up empty.
			plotWeeklyGraph();
		}
	}
}
