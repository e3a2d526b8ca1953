/*
 * Turns a millisecond count into the clock text of the player's time labels.
 */
package com.evtedor.tamilsongs;

import java.util.Locale;

// Formats playback times for the time labels
public class TimeFormatter {

    /**
     * Gives m:ss, or h:mm:ss from one hour on. For example, 65000 gives "1:05" and 3723000 gives
     * "1:02:03".
     */
    public static String format(int ms) {
        // Milliseconds are truncated, so 59999 gives "0:59", not "1:00".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are shown separately.
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
