/*
 * Checks the time-zone fields that DateTimeConfig.populateSystemTime fills from the default zone,
 * restoring the JVM default after each test because setDefault changes it for the whole process.
 */
package app.net.json;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time sent to a plug whose clock is wrong: the zone code comes from the time-zone lists. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeConfigTest {

    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void zoneOffsetPicksTheMinuteCodeOfTheSameRow() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        DateTimeConfig config = new DateTimeConfig();
        config.populateSystemTime(RuntimeEnvironment.getApplication());
        // Kathmandu is UTC+5:45, so the minute offset is 5 * 60 + 45 = 345; the city name comes
        // from the same list row.
        assertEquals(345, config.dateTime.tzMinute);
        assertEquals("Nepal Time", config.dateTime.tzCity);
        assertEquals(1, config.dateTime.mode);
    }
}
