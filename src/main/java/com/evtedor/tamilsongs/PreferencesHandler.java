/*
 * Pushes two switches from SharedPreferences into the services they govern: tracking through
 * AndromoApplication and notifications through the OneSignal subscription. applyPreferences
 * applies both at once, and ChangeListener applies each key as it changes.
 */
package com.evtedor.tamilsongs;

import android.content.SharedPreferences;

import com.onesignal.OneSignal;

// Applies the settings of one_signal_preferences
public class PreferencesHandler {

    static final String TRACKING_ENABLED = "pref_tracking_enabled";
    static final String NOTIFICATIONS_ENABLED = "pref_notifications_enabled";

    /**
     * Set by AndromoApplication; SharedPreferences holds its listeners only weakly.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    static void applyPreferences(SharedPreferences prefs) {
        applyPreference(prefs, TRACKING_ENABLED);
        applyPreference(prefs, NOTIFICATIONS_ENABLED);
    }

    /**
     * Applies the setting key; other keys are ignored. The defaults are those of the XML.
     */
    static void applyPreference(SharedPreferences prefs, String key) {
        // Both switches read true when never set, so tracking and notifications stay on until they
        // are turned off; a null key matches neither branch and is ignored.
        if (TRACKING_ENABLED.equals(key))
            AndromoApplication.setTrackingEnabled(prefs.getBoolean(key, true));
        else if (NOTIFICATIONS_ENABLED.equals(key))
            OneSignal.setSubscription(prefs.getBoolean(key, true));
    }

    /**
     * AndromoApplication's changeListener: applies each setting as it changes.
     */
    static class ChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Runs on each change, so a switch takes effect without restarting the app.
            applyPreference(prefs, key);
        }
    }
}
