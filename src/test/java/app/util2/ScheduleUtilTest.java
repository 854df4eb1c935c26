package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.TimeRule;

/** The rule text the plug and the cloud keep: four AppLog.timeChars (hours, minutes) and the enable flag per rule. */
public class ScheduleUtilTest {

    @Test
    public void ruleTextParsesToTimesAndEncodesBackUnchanged() {
        // 00:00-01:00 on, 08:30-09:30 off, 23:59-24:00 (an end of 00:00) on
        String text = "00101-8U9U0-Nx001";
        ArrayList<TimeRule> rules = ScheduleUtil.parseRules(text);

        assertEquals(3, rules.size());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(rules.get(1).getStartTime());
        assertEquals(8 * 60 + 30, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
        assertFalse(rules.get(1).isRuleEnable());
        assertEquals(text, ScheduleUtil.encodeRules(rules));
    }
}
