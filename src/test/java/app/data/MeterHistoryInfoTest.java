package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

/** The history chart draws one column per value the plug sends for the shown period. */
public class MeterHistoryInfoTest {

    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void columnsFollowTheFocusedPeriod() {
        MeterHistoryInfo info = new MeterHistoryInfo();
        info.setFocusTime(at(2024, Calendar.FEBRUARY, 14));
        info.setDisplayType(2);
        assertEquals(29, info.getColumnCount());
        // the week of Wednesday 14 February 2024 runs from Sunday the 11th to Saturday the 17th
        info.setDisplayType(1);
        assertArrayEquals(new String[] {"11", "12", "13", "14", "15", "16", "17"}, info.getXRowTextArray());
    }
}
