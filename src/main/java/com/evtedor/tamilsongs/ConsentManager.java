/*
 * Stores one boolean in the private "consent" preferences file; enabling and reading reach it
 * through the application context, while disabling uses the context passed in.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.SharedPreferences;

// The user's consent to usage tracking, kept in the app's preferences
public class ConsentManager {

    private static final String PREFS = "consent";
    private static final String TRACKING = "tracking_enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void enableTracking() {
        prefs(AndromoApplication.getAppContext()).edit().putBoolean(TRACKING, true).apply();
    }

    public static void disableTracking(Context context) {
        // apply() writes to disk later but updates the in-memory preferences at once, so
        // isTrackingAvailable() sees the change immediately.
        prefs(context).edit().putBoolean(TRACKING, false).apply();
    }

    /**
     * True until tracking is disabled.
     */
    public static boolean isTrackingAvailable() {
        return prefs(AndromoApplication.getAppContext()).getBoolean(TRACKING, true);
    }
}
