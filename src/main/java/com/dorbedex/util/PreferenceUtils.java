/*
 * Fills summaries from current values: the screen form walks every preference, going into nested
 * groups, while the key form updates just one.
 */
package com.dorbedex.util;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

/**
 * Shows each preference's value as its summary.
 */
public class PreferenceUtils {

    public static void setSummaryToValue(PreferenceScreen screen) {
        setSummaryToValue((PreferenceGroup) screen);
    }

    /**
     * An unknown key is ignored.
     */
    public static void setSummaryToValue(PreferenceScreen screen, String key) {
        Preference preference = screen.findPreference(key);
        if (preference != null) {
            showValue(preference);
        }
    }

    /**
     * Recurses into any nested group, including nested screens and categories, so leaves at any
     * depth are reached.
     */
    private static void setSummaryToValue(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setSummaryToValue((PreferenceGroup) preference);
            } else {
                showValue(preference);
            }
        }
    }

    /**
     * Only text and list preferences are changed; check boxes and all others keep their summaries.
     */
    private static void showValue(Preference preference) {
        if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        } else if (preference instanceof ListPreference) {
            // Shows the entry label, not the stored value; a value matching no entry gives null.
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
