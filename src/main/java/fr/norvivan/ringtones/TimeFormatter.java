/*
 * Formats milliseconds as minutes and two-digit seconds, in the US locale.
 */
package fr.norvivan.ringtones;

import java.util.Locale;

/**
 * Track times as minutes and seconds.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * 65000 ms gives "1:05".
     */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds, so 65999 ms is still "1:05"; minutes
        // never roll over into hours.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
