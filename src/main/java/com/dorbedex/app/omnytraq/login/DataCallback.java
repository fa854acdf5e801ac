/*
 * Callback contract through which a caller receives a JSONObject result via onSuccess.
 */
package com.dorbedex.app.omnytraq.login;

import org.json.JSONObject;

public interface DataCallback {
    void onSuccess(JSONObject object);
}
