package app.util;

import android.util.Log;

/**
 * Debug logging under one tag. A null message is logged as "null" instead of throwing.
 */
public class Logger {
    private static final String TAG = "ESchool";

    /**
     * Longest text one logcat line keeps; longer messages are logged in pieces of this size.
     */
    private static final int MAX_LINE = 4000;

    public static void log(String message) {
        String text = String.valueOf(message);
        int start = 0;
        do {
            Log.d(TAG, text.substring(start, Math.min(text.length(), start + MAX_LINE)));
            start += MAX_LINE;
        } while (start < text.length());
    }

    /**
     * Logs the stored class-section ("specification") JSON.
     */
    public static void logSpecification(String specification) {
        log("specification=" + specification);
    }
}
