package com.zennolio.ekonomi.sabyan.el.oum;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public class TimeFormat {

    /**
     * Milliseconds as minutes and seconds, "m:ss": 65000 gives "1:05". Minutes are not wrapped
     * into hours, so an hour and a half gives "90:00".
     */
    public static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
