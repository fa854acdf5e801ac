package com.dorbedex.app.omnytraq.rest.util;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

/**
 * A JSON array request to the cloud: sends the array (or nothing) and parses a JSON array answer.
 */
public class CustomJSONArrayRequest extends JsonArrayRequest {

    public CustomJSONArrayRequest(int method, String url, JSONArray jsonRequest,
                                  Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
