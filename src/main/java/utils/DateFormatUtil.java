package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time stamps as text in a caller's format, and the clock of another time zone.
 */
public class DateFormatUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String format(SimpleDateFormat format) {
        return format.format(new Date(now()));
    }

    /** The parsed time in milliseconds, or defaultValue when the text does not fit the format. */
    public static long parse(String text, SimpleDateFormat format, long defaultValue) {
        Date date = parseDate(text, format);
        return date == null ? defaultValue : date.getTime();
    }

    /** The parsed date, or null when the text is missing or does not fit the format. */
    public static Date parseDate(String text, SimpleDateFormat format) {
        if (text == null) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The current time shifted so that a format in this phone's time zone shows the wall clock of
     * the zone GMT+hours: at 12:00 UTC, hours 9 shows 21:00.
     */
    public static long getTimeAtOffset(int hours) {
        long now = now();
        return now + hours * 3600000L - TimeZone.getDefault().getOffset(now);
    }
}
