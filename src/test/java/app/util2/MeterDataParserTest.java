package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import app.data.AppLog;

/** The plug's hourly meter text: base-N numbers in AppLog's table, '-' between hours, '=' for none. */
public class MeterDataParserTest {

    private static String digits(int... positions) {
        StringBuilder s = new StringBuilder();
        for (int p : positions) s.append(AppLog.ENCODE_CHARS[p]);
        return s.toString();
    }

    @Test
    public void hourlyReadingsBecomeDifferencesInKwh() {
        int n = AppLog.ENCODE_CHARS.length;
        // readings 1*n+10 and 2*n+11 Wh, then no value, then n-1 Wh
        String text = digits(1, 10) + "-" + digits(2, 11) + "-=-" + digits(n - 1);
        assertEquals(Arrays.asList((n + 10) / 1000f, (n + 1) / 1000f, 0f, (n - 1) / 1000f),
                MeterDataParser.parseValues(text, 0, true));
    }
}
