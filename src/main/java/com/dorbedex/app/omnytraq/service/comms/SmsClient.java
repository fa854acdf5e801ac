/*
 * Posts a TextMessage as JSON to the cloud "textMessage" endpoint and logs or shows the result.
 * sendSMS reads the base address from the "uploadUrl" property, builds a POST with this object as
 * both success and error listener, and adds it to the shared Volley queue. The callbacks run later
 * and use the context stored by the last send.
 */
package com.dorbedex.app.omnytraq.service.comms;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbedex.app.omnytraq.msg.entities.TextMessage;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * <p>This class is used to handle Text Messages over connected network</p>
 *
 */
public class SmsClient implements Response.Listener<JSONObject>, Response.ErrorListener {

    private static final String TAG = "Omnytraq.SmsClient";
    /**
     * This is static and shared by every instance. When the property read fails, the last value
     * read stays, or null before any success.
     */
    private static String cloudURL;

    private Context context;
    private RequestQueue mQueue;

    public void sendSMS(Context context, TextMessage textMessage) {
        this.context = context;
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        // The endpoint name is appended with no separator, so the base address must end with one.
        String requestURL = cloudURL + "textMessage";

        CustomJSONObjectRequest jsonObjectRequest = new CustomJSONObjectRequest(
                Request.Method.POST, requestURL, textMessage.toJson(), this,
                this);

        // The tag lets all pending SMS requests be cancelled at once through the queue's
        // cancelAll.
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // This shows a toast on the context from the latest sendSMS call and logs the Volley
        // message, which may be null.
        Toast.makeText(context, "Error sending SMS: "+ error.getMessage(), Toast.LENGTH_LONG).show();
        Log.e(TAG, "Error: " + error.getMessage());
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.i(TAG, "SMS sent successfully");
    }
}
