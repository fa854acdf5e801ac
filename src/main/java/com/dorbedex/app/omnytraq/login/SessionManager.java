/*
 * Thin wrapper that stores and reads string values in one private SharedPreferences file shared by
 * every caller; getPreferences returns an empty string for a missing key.
 */
package com.dorbedex.app.omnytraq.login;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    public void setPreferences(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("Androidwarriors", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

    public String getPreferences(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("Androidwarriors", Context.MODE_PRIVATE);
        return settings.getString(key, "");

    }
}
