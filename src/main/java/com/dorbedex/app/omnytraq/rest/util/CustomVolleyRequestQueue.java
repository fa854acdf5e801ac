/*
 * Lazily builds one Volley request queue and hands the same one to every caller.
 */
package com.dorbedex.app.omnytraq.rest.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, kept on the application context.
 */
public class CustomVolleyRequestQueue {

    private static CustomVolleyRequestQueue mInstance;
    private final RequestQueue mRequestQueue;

    private CustomVolleyRequestQueue(Context context) {
        // Built from the application context, so the queue doesn't keep the first caller's
        // activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads calling at once can't each build a queue; only the first
     * caller's context is ever used.
     */
    public static synchronized CustomVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
