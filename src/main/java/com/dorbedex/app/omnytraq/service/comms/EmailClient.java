/*
 * Posts an Email as JSON to the cloud "email" endpoint through the shared Volley queue and reports
 * the result. sendEmail stores the context, reads the base address from the "uploadUrl" property,
 * builds a POST with this object as both listeners and queues it. Volley later calls either
 * onResponse or onErrorResponse.
 */
package com.dorbedex.app.omnytraq.service.comms;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbedex.app.omnytraq.msg.entities.Email;
import com.dorbedex.app.omnytraq.rest.util.CustomJSONObjectRequest;
import com.dorbedex.app.omnytraq.rest.util.CustomVolleyRequestQueue;
import com.dorbedex.util.FileUtil;

import java.io.IOException;

import org.json.JSONObject;

public class EmailClient implements Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = "Omnytraq.EmailClient";
    /**
     * This is static, so all instances share the last base address that was read successfully. If
     * the read fails, the URL is built from that earlier value, or from null on the first call.
     */
    private static String cloudURL;

    private Context context;
    private RequestQueue mQueue;

    public void sendEmail(Context context, Email email) {
        this.context = context;
        try {
            cloudURL = FileUtil.getProperty("uploadUrl", context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mQueue = CustomVolleyRequestQueue.getInstance(context).getRequestQueue();
        // The endpoint is appended directly, so the stored base address has to end with its own
        // path separator.
        String requestURL = cloudURL + "email";

        CustomJSONObjectRequest jsonObjectRequest = new CustomJSONObjectRequest(
                Request.Method.POST, requestURL, email.toJson(), this,
                this);

        // The tag lets pending email requests be cancelled together through the queue's cancelAll.
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // This uses the context from the most recent sendEmail call, since the field is
        // overwritten on each send.
        Toast.makeText(context, "Error sending Email: "+ error.getMessage(), Toast.LENGTH_LONG).show();
        Log.e(TAG, "Error: " + error.getMessage());
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.i(TAG, "Email sent successfully");
    }
}
