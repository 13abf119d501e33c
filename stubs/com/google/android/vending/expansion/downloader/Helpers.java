/*
 * Stand-in for Helpers of Google Play's expansion-file downloader library: only the formatting of
 * a remaining time.
 */
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {

    /**
     * Formats milliseconds as h:mm:ss, always with the hours; 3,725,000 ms gives "1:02:05".
     */
    public static String getTimeRemaining(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
