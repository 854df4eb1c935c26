package app.data;

import android.util.Log;

/**
 * The app's log over android.util.Log, and the character table of the app-to-plug wire format.
 */
public class AppLog {

    private static final String TAG = "EdiSmart";

    /**
     * The digits of the plug's encodings: one character per hour (0-23) or minute (0-59) in the
     * schedule rule text (app/util2/ScheduleUtil), and the digits of the base-62 numbers in the
     * meter data (app/util2/MeterDataParser). Neither '-' (separator) nor '=' (empty value) is a
     * digit.
     */
    private static final char[] DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    public static final char[] timeChars = DIGITS;

    public static final char[] ENCODE_CHARS = DIGITS;

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** level: "error", "warn", "info" or "debug". */
    public static void log(String tag, String level, String message) {
        String text = String.valueOf(message);
        if ("error".equals(level)) Log.e(tag, text);
        else if ("warn".equals(level)) Log.w(tag, text);
        else if ("info".equals(level)) Log.i(tag, text);
        else Log.d(tag, text);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.v(TAG, String.valueOf(message));
    }
}
