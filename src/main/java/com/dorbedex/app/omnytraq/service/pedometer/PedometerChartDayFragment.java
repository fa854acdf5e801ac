/*
 * Draws a line chart of step counts over a time window, asking the cloud first and falling back to
 * the local pedometer table. onCreateView sets the window to the last 24 hours, or to times passed
 * as arguments, and reads the upload URL. onViewCreated then either requests the last day from the
 * cloud or reads local rows and requests the window from the cloud. Volley calls back onResponse,
 * which builds a time-to-steps map from the JSON, or onErrorResponse, which reloads the map from
 * SQLite; both end in plotDailyGraph. The map, the window bounds and the userVisibility flag are
 * fields that these calls read and overwrite.
 */
package com.dorbedex.app.omnytraq.service.pedometer;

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
import com.android.volley.Request.Method;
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
import com.dorbedex.app.omnytraq.msg.entities.Pedometer;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedometerChartDayFragment extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener{
	
	public static final String TAG = "OMNYTRAQ.PedometerChartDayFragment";	
	private String chartType = "";
	/**
	 * Static, so it is shared by every instance; if the property is never read, string
	 * concatenation puts the text null at the start of request URLs.
	 */
	private static String cloudURL = null;	
	LineChart lineChart = null;
	BarChart barChart = null;	
	SessionManager manager = new SessionManager();	
	/**
	 * Maps time in milliseconds to step count. Each load rebuilds it as a LinkedHashMap, so labels
	 * and entries follow the order in which rows or JSON items arrived.
	 */
	Map<Long, Integer> map = null;	
	public long endMillis;
	public long startMillis;	
	/**
	 * 86,400,000 ms; by default the window is the 24 hours ending when the view is created.
	 */
	private static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	private static long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
	private static long MONTH_IN_MILLIS = 2629746000L;
	private static long HOUR_IN_MILLIS = 60 * 60 * 1000;	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private static final String COL_RING_ID = "ringId";
	private static final String COL_TIME = "insertTime";
	private RequestQueue mQueue;
    private static final int MY_SOCKET_TIMEOUT_MS = 15000;
    public String dataSetLabel = "456";
	/**
	 * Set by setUserVisibility and cleared after each plot, so a later visibility hint refetches
	 * only if a caller sets it again.
	 */
	boolean userVisibility = false;
    
	public PedometerChartDayFragment() {
		super();
	}	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		startMillis = System.currentTimeMillis() - DAY_IN_MILLIS;
		endMillis = System.currentTimeMillis();
		
		// Arguments are used only when a nonzero startTime is given; endTime, chartType and
		// dataSetLabel are then read as well.
		if (getArguments() != null && getArguments().getLong("startTime") != 0) {
			startMillis = getArguments().getLong("startTime");
			endMillis = getArguments().getLong("endTime");
			// getString returns null for missing keys, so these become null when only the times
			// are passed.
			chartType = getArguments().getString("chartType");
			dataSetLabel = getArguments().getString("dataSetLabel");
			
		}
		else {
			chartType = ChartType.DAY.toString();
		}
		try {
			// Read on every view creation; an IOException is only printed, and the static URL
			// keeps its previous value.
			cloudURL = FileUtil.getProperty("uploadUrl", getActivity().getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Inflated with a null parent, so the container's layout params are not applied here; the
		// fragment manager attaches the view.
		return inflater.inflate(R.layout.linechart_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		lineChart = (LineChart) view.findViewById(R.id.chart);
		barChart = (BarChart) view.findViewById(R.id.barChart);
		
		// The remote branch ignores the window set in onCreateView and always asks for the 24
		// hours ending now.
		long now = System.currentTimeMillis();
		String remoteRingMonitoring = manager.getPreferences(getActivity(), "remoteRingMonitoring");
		// Only the string true, in any letter case, selects the remote branch; null or any other
		// value reads the local table.
		if(remoteRingMonitoring != null && remoteRingMonitoring.equalsIgnoreCase("true")) {
			getFromCloud(now - DAY_IN_MILLIS, now);
			
		}else {
			// The end bound goes first, matching the parameter order of getAllPedometerValues.
			map = getAllPedometerValues(endMillis, startMillis);
			plotGraph();
		}
	}
	
	/**
	 * Shows a loading placeholder and requests the current window; the chart is drawn later from
	 * onResponse or onErrorResponse, not here.
	 */
	private void plotGraph() {
		lineChart.setNoDataText("Loading data...");
		getFromCloud(startMillis, endMillis);
	}
	
	 /**
	  * The data set is titled Steps - Today when endMillis falls on today's date in M/d/yy form,
	  * and otherwise Steps - followed by that date.
	  */
	 private void plotDailyGraph(Map<Long, Integer> map) {
		 SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
		 String dateFormat = sdf.format(new Date(endMillis));
		 
		 if(dateFormat.equals(sdf.format(new Date())))
			 dateFormat = "Today" ;
		 
		 List<Entry> entries = getDailyEntries(map);
		 LineDataSet linedataSet = new LineDataSet(entries,"Steps - " + dateFormat);
		 linedataSet.setColor(Color.parseColor("#80404fbf"));
		 linedataSet.setLineWidth(2f);
		 linedataSet.setValueTextSize(12);
		 linedataSet.setValueTextColor(Color.parseColor("#FFFFFF"));
		 linedataSet.setHighlightEnabled(true);
		 linedataSet.setCircleRadius(1f);
		 
		 List<String> labels = getDailyLabels(map);
		 LineData lineData = new LineData(labels,linedataSet); 
		 lineData.setHighlightEnabled(true);
		 lineData.setValueTextSize(10);
		 
		 lineChart.setData(lineData);
		 lineChart.setDescription("");
		 lineChart.animateXY(500, 10);
		 lineChart.setScaleXEnabled(true);
		 lineChart.setScaleYEnabled(false);
		 
		 // With an empty map, entries and labels are both empty, and the placeholder changes from
		 // the loading text to No data available.
		 if(entries != null && entries.isEmpty()) {
			 lineChart.setNoDataText("No data available");
		 }
		
		 Legend legend = lineChart.getLegend();
		 legend.setTextSize(10f);
		 legend.setTextColor(Color.parseColor("#FFFFFF"));;
		 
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
		 // After this, a visibility hint no longer refetches until setUserVisibility(true) is
		 // called again.
		 userVisibility = false;
	 }
	 
	/**
	 * Sets the one-shot refetch that setUserVisibleHint performs.
	 */
	public void setUserVisibility(boolean  visibility) {
		this.userVisibility = visibility ;
	}
	 
	 @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && this.userVisibility) {
			 plotGraph();
		 }
	}
	 
	 
	/**
	 * Gives one HH:mm:ss label per key in map order. Label i matches entry i only while no value
	 * is null, because getDailyEntries skips nulls without advancing its index.
	 */
	private List<String> getDailyLabels(Map<Long, Integer> map){
		 List<String> labels = new ArrayList<String>();
		 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		 if(map != null){
			 Set<Long> keySet = map.keySet();
			 for(Long key : keySet){
				 labels.add(sdf.format(new Date(key)));
			 }
		 }
		 
		 Log.d(TAG, "labels size:: > "+labels.size());
		 return labels;
	 }
	 
	 /**
	  * The x index counts only non-null values; for example, the values 10, null, 30 give the
	  * entries (10, 0) and (30, 1).
	  */
	 private List<Entry> getDailyEntries(Map<Long, Integer> map) {
		 List<Entry> entries = new ArrayList<Entry>();
		 if(map != null && map != null && map.values() != null){
			 int index = 0;
			 for (Integer value : map.values()) {
	  			if (value != null) {
	  				entries.add(new Entry(value.intValue(), index));
	  				index++;
	  			}
			 }
		 }
		 Log.d(TAG, "entries:: "+entries.size());
	 	
		 return entries;
	 }
	 
	 /**
	  * Reads steps for the stored ringId, falling back to associatedRingId when ringId is missing
	  * or empty, in _id order. A later row with the same insertTime overwrites the earlier count.
	  * Any exception returns null, which the graph code draws as no data, and the database is
	  * closed either way.
	  */
	 private Map<Long, Integer> getAllPedometerValues(long endMillis, long startMillis) {
		String query = null;
		Map<Long, Integer> map = null;
		
		try{
			dbHelper = DatabaseHelper.getInstance(getContext());
			db = dbHelper.getReadableDatabase();
			
			map = new LinkedHashMap<Long, Integer>();
			
			String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
			if(ringId == null || ringId.isEmpty()){
				ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
			}
			// BETWEEN includes both ends, so a row stamped exactly at startMillis or endMillis is
			// kept.
			query = "SELECT steps, insertTime FROM pedometer WHERE ringId = ? AND "+COL_TIME+" BETWEEN "+startMillis+" AND "+endMillis+" ORDER BY _id ASC";
            
            Cursor cursor = db
            		.rawQuery(query, new String[]{ String.valueOf(ringId) });
            cursor.moveToFirst();
            // The loop is bounded by the row count, so an empty cursor runs it zero times.
            for (int i = 0; i < cursor.getCount(); i++) {
            	int stepCount = cursor.getInt(0);
            	long time = cursor.getLong(1);
				map.put(time, stepCount);
            	cursor.moveToNext();
			}
            
            Log.d(TAG, "total rows returned: "+map.size());
            cursor.close();
		}catch(Exception e){
			Log.w(TAG, "Exception fetching from DB: "+e.getMessage());
			return null;
		}finally{
			if(db != null){
				db.close();
			}
		}
		
		return map;
		
	 }	
	      
    /**
     * Uses the shared Volley queue. For example, a start of 1000 and an end of 2000 build cloudURL
     * + pedometer/<ringId>/query?from=1000&to=2000. The 15-second timeout allows one retry with
     * default backoff, and this fragment receives the result either way.
     */
    private void getFromCloud(long startMilis, long endMillis) {
		this.mQueue = CustomVolleyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
		String ringId = manager.getPreferences(getActivity().getApplicationContext(), "ringId");
		if(ringId == null || ringId.isEmpty()){
			ringId = manager.getPreferences(getActivity().getApplicationContext(), "associatedRingId");
		}
		
		String requestURL = cloudURL+"pedometer/"+ringId+"/query?from="+startMilis+"&to="+endMillis;
		CustomJSONArrayRequest request = new CustomJSONArrayRequest(Method.GET, requestURL, null, 
			this, this);
	    // The tag lets queued requests from this fragment be cancelled as a group through the
	    // queue.
	    request.setTag(TAG);
	    request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS, 
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(request);
	}

	/**
	 * Logs the body and status only when the server answered, then falls back to local rows for
	 * the stored window. It does this even after the remote branch asked for the last 24 hours.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		
		if(error.networkResponse != null) {
			Log.e(TAG, new String(error.networkResponse.data) +", statusCode: "+error.networkResponse.statusCode);
	    }
		
		map = getAllPedometerValues(endMillis, startMillis);
		plotDailyGraph(map);
	}
	
	/**
	 * Each item is parsed on its own: a JSONException skips only that item, a null pedometer is
	 * dropped, and for duplicate times the last step count wins. The new map replaces the field
	 * before plotting.
	 */
	@Override
	public void onResponse(JSONArray response) {
		Log.i(TAG, "Response length in Pedometer Chart Frag: "+response.length());
		
		if(response!=null){
			map = new LinkedHashMap<Long, Integer>();
			
			for (int i = 0; i < response.length(); i++) {
				try {
					Pedometer pedometer = Pedometer.fromJSONObject((JSONObject)response.get(i));
					if(pedometer != null) {
						map.put(pedometer.getTime(), pedometer.getSteps());
					}
				} catch (JSONException jsE) {
					Log.e(TAG, "Error parsing pedometer chart data from cloud: "+jsE.getMessage()+"\n");
					jsE.printStackTrace();
				}
			}
			plotDailyGraph(map);
		}
	}	


}
