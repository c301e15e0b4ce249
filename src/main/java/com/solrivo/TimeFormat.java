/*
 * For example, 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". Negative times show as
 * "0:00", and fractions of a second are dropped.
 */
package com.solrivo;

import java.util.Locale;

/**
 * Player times: milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
