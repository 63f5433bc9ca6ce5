package com.garvevik.bell;

import java.util.Locale;

/**
 * Formats playback positions for display.
 */
public class TimeFormatter {

    /**
     * A position in milliseconds as minutes and seconds, e.g. 83000 as "1:23".
     */
    public static String formatTime(int ms) {
        // Integer division drops the milliseconds, so 83999 also gives "1:23". Minutes never roll
        // over into hours.
        final int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
