/*
 * Static access to the app's settings kept in the default shared preferences: the user's phone and
 * e-mail, the firmware version last stored, and two on/off switches that read true until set. init
 * must be called before any other method, because every read goes through the context it stores
 * and that field is null until then.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The app's settings, answered from the preferences that SettingsFragment edits. MainActivity
 * hands it the application context at start.
 */
public class Settings {

    public static final String KEY_PHONE = "settings_phone";
    public static final String KEY_EMAIL = "settings_email";
    public static final String KEY_FW_VERSION = "settings_fwVersion";
    public static final String KEY_NUM_BEATS = "settings_numBeats";
    public static final String KEY_TEMPERATURE = "settings_temperature";

    private static Context context;

    public static void init(Context appContext) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold on to an activity.
        context = appContext.getApplicationContext();
    }

    /**
     * Looked up on each call, so values written by other code, such as the settings screen, are
     * seen at once.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getEmailId() {
        return preferences().getString(KEY_EMAIL, "");
    }

    public static String getPhoneNumber() {
        return preferences().getString(KEY_PHONE, "");
    }

    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package can't be found; callers then get null instead
            // of a version name.
            return null;
        }
    }

    /** The firmware version the ring reported, empty until a ring has reported it. */
    public static String getFirmwareVersion() {
        return preferences().getString(KEY_FW_VERSION, "");
    }

    public static void setFirmwareVersion(String version) {
        preferences().edit().putString(KEY_FW_VERSION, version).apply();
    }

    public static boolean isNumBeatsEnabled() {
        return preferences().getBoolean(KEY_NUM_BEATS, true);
    }

    public static boolean isTemperatureEnabled() {
        return preferences().getBoolean(KEY_TEMPERATURE, true);
    }
}
