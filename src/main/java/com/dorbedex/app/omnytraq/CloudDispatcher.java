/*
 * Uploads lists of health measurements and hospital data to a cloud service as JSON arrays, one
 * endpoint per kind. A single instance, created on the first getInstance call, reads the base
 * upload URL from properties once and holds it in a static field. Each dispatch method takes the
 * shared request queue, converts its list through the matching generate helper, wraps the array in
 * a POST request tagged REQUEST_TAG with a retry policy, enqueues it and returns true immediately.
 * Results arrive asynchronously through onResponse or onErrorResponse on this same object. On
 * success, onResponse records lastSentMillis for ringId through ReportProcessor, so callers set
 * those public fields before dispatching. cloudConnectionUp is a separate TCP reachability probe
 * that the dispatch methods do not call.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbedex.app.omnytraq.msg.entities.BodyTemperature;
import com.dorbedex.app.omnytraq.msg.entities.HeartRate;
import com.dorbedex.app.omnytraq.msg.entities.HeartRateVariability;
import com.dorbedex.app.omnytraq.msg.entities.HospitalPatient;
import com.dorbedex.app.omnytraq.msg.entities.HospitalRecords;
import com.dorbedex.app.omnytraq.msg.entities.Pedometer;
import com.dorbedex.app.omnytraq.msg.entities.Spo2;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONArrayRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudDispatcher implements Response.Listener<JSONArray>,  Response.ErrorListener 
{
	private static final String TAG = "CloudDispatcher";
	private static CloudDispatcher dispatcher;
	private Context context;
	/**
	 * Stays empty if reading uploadUrl fails, in which case request URLs are only the bare path
	 * segment such as heartRate.
	 */
	private static String cloudURL = "";
	private RequestQueue mQueue;
	private static final int MY_SOCKET_TIMEOUT_MS = 15000;
	
	/**
	 * Every request gets this tag, so Volley can cancel all of this class's pending uploads
	 * together by tag.
	 */
	public static final String REQUEST_TAG = "CloudDispatcher";
	/**
	 * Both public fields are read in onResponse when a response arrives, not when the request is
	 * sent. A value changed between dispatch and response is the one that gets recorded.
	 */
	public String ringId;
	public long lastSentMillis;//Recorded as the last sent time once the server accepts the upload.
	
	private CloudDispatcher(Context myContext) 
	{
		context = myContext;
	}
	
	/**
	 * Only the first call creates the instance and loads cloudURL. The context passed on later
	 * calls is ignored.
	 */
	public static CloudDispatcher getInstance(Context context){
		if(dispatcher == null){
			dispatcher = new CloudDispatcher(context);
			try {
				cloudURL = FileUtil.getProperty("uploadUrl",context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dispatcher;
	}
	
	/**
	 * Opens a TCP connection to the uploadIP property on port 8080 with a 1000 ms timeout. connect
	 * throws on refusal or timeout, so reaching isConnected means the connect succeeded. Any
	 * IOException, including a failed property read, yields false.
	 */
	public boolean cloudConnectionUp()
	{
		try{
			Socket socket = new Socket();
	        socket.connect(new InetSocketAddress(FileUtil.getProperty("uploadIP",context), 8080), 1000);
	        boolean canConnect = socket.isConnected();
	        Log.d(TAG, "canConnect :: >> "+canConnect);
	        socket.close();
	        return canConnect;			
		} catch(IOException e){
			Log.e(TAG, "Exception when checking cloud Connection: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean dispatchHeartRateList(List<HeartRate> heartRateList, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		// Plain concatenation with no separator added, so the base URL needs its trailing slash: a
		// base ending in a slash gives base/heartRate.
		String hrPath = cloudURL + "heartRate";
		JSONArray jsonHRArray = generateHeartRateArray(heartRateList);
		Log.i(TAG, "Uploading " + jsonHRArray.length() + " heartRate records");
		Log.d(TAG, "dispatchHeartRateList:141 "+hrPath);
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, hrPath, jsonHRArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		// Volley's DefaultRetryPolicy with an initial 15000 ms timeout and the library's default
		// retry count and backoff multiplier.
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		// True means only that the request was enqueued; success or failure is reported later
		// through the listener methods.
		return true;
	}
	
	public boolean dispatchPedometerList(List<Pedometer> pedoMeterList, boolean writeToFile) throws JSONException{
		
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		String pedoMeterPath = cloudURL + "pedometer";
		// An empty list still produces a POST, with an empty JSON array as its body.
		JSONArray jsonPDArray = generatePedometerArray(pedoMeterList);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " pedometer records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, pedoMeterPath, jsonPDArray,
				this, this);
		
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	
	public boolean dispatchBodyTempList(List<BodyTemperature> bodyTemperatureList, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		String bodyTempPath = cloudURL + "bodyTemp";
		JSONArray jsonPDArray = generateBodyTempArray(bodyTemperatureList);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " bodyTemp records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, bodyTempPath, jsonPDArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	
	public boolean dispatchSpo2List(List<Spo2> spo2List, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		String spo2Path = cloudURL + "spo2";
		JSONArray jsonPDArray = generateSpo2Array(spo2List);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " spo2 records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, spo2Path, jsonPDArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	
	public boolean dispatchHospitalPatients(List<HospitalPatient> hpList, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		// Same enqueue pattern as the other dispatch methods; only the path segment and the
		// converter differ.
		String spo2Path = cloudURL + "hospitalPatients";
		JSONArray jsonPDArray = generateHospitalPatientsArray(hpList);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " hospitalPatients records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, spo2Path, jsonPDArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	
	public boolean dispatchHospitalRecords(List<HospitalRecords> hrList, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		String spo2Path = cloudURL + "hospitalRecords";
		JSONArray jsonPDArray = generateHospitalRecordsArray(hrList);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " hospitalRecords records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, spo2Path, jsonPDArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	
	public boolean dispatchHRVList(List<HeartRateVariability> hrvList, boolean writeToFile){
		
		mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
		String spo2Path = cloudURL + "heartRateVar";
		JSONArray jsonPDArray = generateHRVArray(hrvList);
		Log.i(TAG, "Uploading " + jsonPDArray.length() + " heartRateVar records");
		CustomJSONArrayRequest jsonArrayObjectRequest = new CustomJSONArrayRequest(Method.POST, spo2Path, jsonPDArray,
				this, this);
		jsonArrayObjectRequest.setTag(REQUEST_TAG);
		// Heart-rate-variability uploads get four times the base timeout, 15000 × 4 = 60000 ms,
		// before the first retry.
		jsonArrayObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS*4,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonArrayObjectRequest);
		return true;
	}
	

	/**
	 * Each element's toJson result is appended in list order. A null list throws
	 * NullPointerException at the loop, before anything is enqueued.
	 */
	private JSONArray generateHeartRateArray(List<HeartRate> heartRateList) {
		JSONArray jsonHRArray = new JSONArray();
		for(HeartRate hr: heartRateList){
			jsonHRArray.put(hr.toJson());
		}
		return jsonHRArray;
	}

	private JSONArray generatePedometerArray(List<Pedometer> pedometerList) {
		JSONArray jsonPDArray = new JSONArray();
		for(Pedometer pd: pedometerList){
			jsonPDArray.put(pd.toJson());
		}
		return jsonPDArray;
	}
	
	private JSONArray generateBodyTempArray(List<BodyTemperature> bodyTemperatureList) {
		JSONArray bodyTempArray = new JSONArray();
		for(BodyTemperature bt: bodyTemperatureList){
			bodyTempArray.put(bt.toJson());
		}
		return bodyTempArray;
	}
	
	private JSONArray generateSpo2Array(List<Spo2> spo2List) {
		JSONArray spo2Array = new JSONArray();
		for(Spo2 s2: spo2List){
			spo2Array.put(s2.toJson());
		}
		return spo2Array;
	}
	
	private JSONArray generateHospitalRecordsArray(List<HospitalRecords> hrList) {
		JSONArray hrArray = new JSONArray();
		for(HospitalRecords hr: hrList){
			hrArray.put(hr.toJson());
		}
		return hrArray;
	}
	
	private JSONArray generateHospitalPatientsArray(List<HospitalPatient> hpList) {
		JSONArray hpArray = new JSONArray();
		for(HospitalPatient hp: hpList){
			hpArray.put(hp.toJson());
		}
		return hpArray;
	}
	
	private JSONArray generateHRVArray(List<HeartRateVariability> hrvList) {
		JSONArray hrvArray = new JSONArray();
		for(HeartRateVariability hrv: hrvList){
			hrvArray.put(hrv.toJson());
		}
		return hrvArray;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// networkResponse is null when no HTTP response came back, for example on a timeout. The
		// server body and status are logged only when the server actually answered.
		if(error.networkResponse != null){
		Log.e(TAG, new String(error.networkResponse.data) + ", statusCode: " + error.networkResponse.statusCode);
		}
		error.printStackTrace();

	}

	@Override
	public void onResponse(JSONArray response) {
		try {
			// getString(0) throws JSONException when the response array is empty; that is caught
			// and logged here.
			Log.i(TAG, "Report successfully sent to Cloud: " + response.getString(0));
		} catch (JSONException e) {
			Log.e(TAG, "Error reading JSON data: " + response);
			e.printStackTrace();
		}
		// Runs after the try block whether or not the log succeeded, so any successful response
		// from any endpoint records the current lastSentMillis for ringId.
		ReportProcessor.getInstance(context).insertLastSentTime(lastSentMillis, ringId);
	}

}
