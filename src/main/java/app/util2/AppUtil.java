/*
 * Static helpers used across screens: three-decimal BigDecimal arithmetic that turns failures into
 * zero, int and boolean flag conversion, button and text updates with short animations, in-process
 * broadcasts, a table from numeric job codes to readable names, and time and time-zone handling.
 * The time-zone methods read string and integer arrays from app resources and use a position found
 * in one array as a position in another, so entry i of the name, GMT and minute arrays is taken to
 * describe the same zone. detectTimezoneId chains getDefaultRawOffset, getDefaultTimezoneName,
 * indexOfTimezoneName, formatGmtOffset and indexOfGmt. No state is kept between calls.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtil {

    /**
     * Multiplies and then rounds through roundMoney, so 2.5 × 0.333 = 0.8325 becomes 0.833. A null
     * operand raises NullPointerException, which is caught along with arithmetic errors and
     * returned as zero, so callers cannot tell a failure from a true zero product.
     */
    public static BigDecimal safeMultiply(BigDecimal multiplicand, BigDecimal multiplier) {
        try {
            return roundMoney(multiplicand.multiply(multiplier));
        } catch (IllegalArgumentException | ArithmeticException |
                NullPointerException exception) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Rounds to exactly three decimal places with half-up rounding: 1.2345 becomes 1.235, -1.2345
     * becomes -1.235 and 2 becomes 2.000. Null input and any exception from setScale give
     * BigDecimal.ZERO, whose scale is 0 rather than 3.
     */
    public static BigDecimal roundMoney(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal _bigD = value.setScale(3, BigDecimal.ROUND_HALF_UP);
            if (_bigD != null) {
                return _bigD;
            }
        } catch (IllegalArgumentException | ArithmeticException exception) {
        }
        return BigDecimal.ZERO;
    }

    /**
     * Divides to three decimals with half-up rounding before roundMoney runs, so 10 / 3 gives
     * 3.333 and 2 / 3 gives 0.667. A zero divisor raises ArithmeticException and a null operand
     * NullPointerException; both are caught and yield zero.
     */
    public static BigDecimal safeDivide(BigDecimal dividend, BigDecimal divisor) {
        try {
            return roundMoney(dividend.divide(divisor, 3, RoundingMode.HALF_UP));
        } catch (IllegalArgumentException | ArithmeticException |
                NullPointerException exception) {
            return BigDecimal.ZERO;
        }
    }

    public static int booleanToInt(boolean mBoolean) {
        return mBoolean ? 1 : 0;
    }

    /**
     * Only exactly 1 maps to true; 0, 2 and -1 all map to false, so this reverses booleanToInt
     * only for the values 0 and 1.
     */
    public static boolean intToBoolean(int nums) {
        return nums == 1;
    }

    /**
     * Mode 0 sets the image directly, mode 1 and 2 animate the change.
     */
    public static void updateButtonImage(CustomImageButton btn, int id, int visible, int mode) {
        // When the button already shows this image with this visibility, it is set directly even
        // in modes 1 and 2, so no needless animation runs. When the state differs and the mode is
        // not 0, 1 or 2, neither branch acts and the button keeps its old image and visibility.
        if ((btn.getVisibility() == visible && btn.getImageResource() == id) || mode == 0) {
            btn.setImageResource(id);
            btn.setVisibility(visible);
        } else {
            if (mode == 1)
                btn.rotateCounterClockwise(btn, id, visible);
            else if (mode == 2)
                btn.rotateClockwise(btn, id, visible);
        }
    }

    /**
     * Casts the view to ImageButton, so passing any other kind of view throws ClassCastException;
     * true shows the on drawable and false the off drawable.
     */
    public static void setToggleImage(boolean enable, View viewById) {
        if (enable) {
            ((ImageButton) viewById).setImageResource(R.drawable.m_on);
        } else {
            ((ImageButton) viewById).setImageResource(R.drawable.m_off);
        }
    }

    /**
     * Sends an intent carrying only the action through LocalBroadcastManager, so only receivers
     * registered with that manager inside this app process receive it.
     */
    public static void sendBroadcastAction(Context context, String act) {
        final Intent intent = new Intent();
        intent.setAction(act);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sets the action on the caller's own intent object before sending it locally, so the intent
     * passed in is changed after the call.
     */
    public static void sendBroadcastIntent(Context context, Intent intent, String act) {
        intent.setAction(act);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Wraps the integer under the extra key RESULT and sends it with a fixed back-navigation
     * action; a receiver must register for that exact action string to see it.
     */
    public static void sendBackResult(Context context, int result) {
        final Intent intent = new android.content.Intent();
        intent.putExtra("RESULT", result);
        AppUtil.sendBroadcastIntent(context, intent, "com.garmetra.edilife.smartplug.homeactivity.callback.action.activity.back");
    }

    /**
     * Puts the target under the extra key target and sends it locally with a fixed next-page
     * action string, building the send inline rather than through sendBroadcastIntent.
     */
    public static void sendNextPage(Context context, int target) {
        Intent intent = new Intent();
        intent.putExtra("target", target);
        intent.setAction("com.garmetra.edilife.smartplug.mainframe.action.next");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Fades the view from full to 30 percent opacity over 300 ms and only then swaps in the string
     * resource; clearAnimation at the end removes the dimming, so the view returns to full opacity
     * showing the new value. Until the animation ends, getText still returns the old text.
     */
    public static void fadeTextResource(final TextView textView, final int tittle) {
        AlphaAnimation alph = new AlphaAnimation(1.0f, 0.3f);
        alph.setDuration(300);
        alph.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.clearAnimation();
                textView.setText(tittle);
            }
        });
        textView.startAnimation(alph);
    }

    /**
     * Same fade-then-replace sequence as fadeTextResource, but the new text is a literal string
     * rather than a resource ID.
     */
    public static void fadeTextString(final TextView textView, final String tittle) {
        AlphaAnimation alph = new AlphaAnimation(1.0f, 0.3f);
        alph.setDuration(300);
        alph.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.clearAnimation();
                textView.setText(tittle);
            }
        });
        textView.startAnimation(alph);
    }

    /**
     * Weekday numbering: 1 = Monday ... 7 = Sunday; anything else shows Saturday.
     */
    public static void setWeekdayText(final TextView textView, int _weekday) {
        // Each case delegates to fadeTextResource, so the weekday label changes with the fade and
        // only after the 300 ms animation ends.
        switch (_weekday) {
            case 1:
                AppUtil.fadeTextResource(textView, R.string.sp_monday);
                break;
            case 2:
                AppUtil.fadeTextResource(textView, R.string.sp_tuesday);
                break;
            case 3:
                AppUtil.fadeTextResource(textView, R.string.sp_wednesday);
                break;
            case 4:
                AppUtil.fadeTextResource(textView, R.string.sp_thursday);
                break;
            case 5:
                AppUtil.fadeTextResource(textView, R.string.sp_friday);
                break;
            case 7:
                AppUtil.fadeTextResource(textView, R.string.sp_sunday);
                break;
            default:
                AppUtil.fadeTextResource(textView, R.string.sp_saturday);
                break;
        }
    }

    /**
     * Maps numeric job codes to readable names, for example 13 gives JOB_SET_UNIT_PRICE and 55
     * gives JOB_GET_SYSTEM_TIME; unlisted codes such as 15 or 60 return UNKNOWN JOB. Case order in
     * a switch has no effect, so 200 appearing before 103 changes nothing.
     */
    public static String jobNameOf(int customId) {
        String job;
        switch (customId) {
            case 1:
                job = "JOB_SET_POWER_SWITCH";
                break;
            case 2:
                job = "JOB_SET_PLUG_NAME";
                break;
            case 3:
                job = "JOB_SET_PLUG_PASSWORD";
                break;
            case 4:
                job = "JOB_SET_ADVANCE_DST";
                break;
            case 5:
                job = "JOB_SET_ADVANCE_SYNC";
                break;
            case 6:
                job = "JOB_SET_ADVANCE_NL";
                break;
            case 7:
                job = "JOB_SET_PUSHNOTIFY";
                break;
            case 8:
                job = "JOB_SET_MAILNOTIFY";
                break;
            case 9:
                job = "JOB_SET_BUDGET";
                break;
            case 10:
                job = "JOB_SET_SCHEDULE_RULE";
                break;
            case 11:
                job = "JOB_SET_SCHEDULE_ENABLE";
                break;
            case 12:
                job = "JOB_SET_SCHEDULE_SINGLE";
                break;
            case 13:
                job = "JOB_SET_UNIT_PRICE";
                break;
            case 14:
                job = "JOB_SET_SCHEDULE_DO_UPDATE_CLOUD";
                break;

            case 50:
                job = "JOB_GET_SCHEDULE_INFO";
                break;
            case 51:
                job = "JOB_GET_MAILNOTIFY_INFO";
                break;
            case 52:
                job = "JOB_GET_PUSHNOTIFY_INFO";
                break;
            case 53:
                job = "JOB_GET_BUDGET_INFO";
                break;
            case 54:
                job = "JOB_GET_ADVANCE_INFO";
                break;
            case 55:
                job = "JOB_GET_SYSTEM_TIME";
                break;
            case 56:
                job = "JOB_GET_METER_HISTORY";
                break;
            case 57:
                job = "JOB_GET_UPGRADE_FWVERSION";
                break;
            case 58:
                job = "JOB_GET_UPGRADE_STATUS";
                break;
            case 59:
                job = "JOB_GET_CLOUD_SCHEDULE_FROM_DAYTIME";
                break;
            case 61:
                job = "JOB_GET_ADVANCE_INFO_THEN_GET_SCHEDULE";
                break;

            case 100:
                job = "JOB_DO_RESET_TO_DEFAULT";
                break;
            case 101:
                job = "JOB_DO_TEST_MAIL";
                break;
            case 102:
                job = "JOB_DO_UPGRADE_FW";
                break;
            case 200:
                job = "JOB_GET_POWER_STATUS";
                break;
            case 103:
                job = "JOB_DO_POWER_OFF_ALARM";
                break;

            case 205:
                job = "LIFE_CUST_ID_GATEWAY_GET_SENSORLIST";
                break;
            case 230:
                job = "LIFE_CUST_ID_GATEWAY_GET_SENSORLIST_RESULT";
                break;
            case 206:
                job = "LIFE_CUST_ID_GATEWAY_REMOVE_SENSOR";
                break;
            case 202:
                job = "LIFE_CUST_ID_GATEWAY_DO_PAIR";
                break;

            default:
                job = "UNKNOWN JOB";
                break;

        }
        return job;
    }

    /**
     * Parses a 14-digit local timestamp laid out as year, month, day, hour, minute and second,
     * using the device's default time zone and locale, and returns epoch milliseconds. Null, empty
     * and the literal -1 return -1 without parsing; a ParseException is printed and also gives -1.
     */
    public static long parseTimeMillis(String time) {
        if (time == null || time.equals("-1") || time.equals("")) {
            return -1;
        }
        Date _date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            _date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (_date == null) {
            return -1;
        }
        return _date.getTime();
    }

    /**
     * Returns minutes since local midnight in the default zone: a time of 13:45 gives 13 × 60 + 45
     * = 825, so results range from 0 to 1439.
     */
    public static int minutesOfDay(long time) {
        Calendar _c = Calendar.getInstance();
        _c.setTimeInMillis(time);
        return _c.get(Calendar.HOUR_OF_DAY) * 60 + _c.get(Calendar.MINUTE);
    }

    /**
     * Fills in a zone index only when the given ID is negative, the offset lies strictly between
     * -1000 and 1000 minutes and a city is given; otherwise the ID comes back unchanged. Once some
     * minute entry equals the offset, a case-insensitive city match in the name array returns that
     * name index at once. Without a city match the ID becomes the minute entry's position, and
     * since the loop keeps going the last such position wins: offset 480 at positions 5 and 7 with
     * an unlisted city gives 7. With no minute match the negative ID is returned.
     */
    public static int resolveTimezoneId(Context conext, int timezoneID, int timezoneMinute, String timezoneCity) {
        if (timezoneID < 0 && (timezoneMinute > -1000 && timezoneMinute < 1000) && timezoneCity != null) {
            String[] _list = conext.getResources().getStringArray(R.array.m_timezonelist_name);
            int[] _list_minute = conext.getResources().getIntArray(R.array.m_timezonelist_number);
            for (int count = 0; count < _list_minute.length; count++) {
                if (timezoneMinute == _list_minute[count]) {
                    for (int index = 0; index < _list.length; index++) {
                        if (timezoneCity.equalsIgnoreCase(_list[index])) {
                            timezoneID = index;
                            return timezoneID;
                        }
                    }
                    timezoneID = count;
                }
            }
        }
        return timezoneID;
    }

    /**
     * Picks the list index for the device's current zone: first by finding its English name among
     * the name aliases, then checking that the GMT string at that index equals the raw offset
     * formatted as +HHMM; if the name is not found or the offsets disagree, the index comes from
     * the GMT array alone. indexOfGmt returns 0 on no match, so this method never returns a
     * negative value.
     */
    public static int detectTimezoneId(Context conext) {
        int _timezoneID = -1;
        final String[] _gmtlist = conext.getResources().getStringArray(R.array.m_timezonelist_gmt);
        final String[] _namelist = conext.getResources().getStringArray(R.array.m_timezonelist_name);

        int _UTC = getDefaultRawOffset();
        String _name = getDefaultTimezoneName();

        String _gmt = formatGmtOffset(_UTC);

        if (_name != null) {
            _timezoneID = indexOfTimezoneName(_namelist, _name);
        }
        if (_timezoneID < 0) {
            _timezoneID = indexOfGmt(_gmtlist, _gmt);
        } else {
            if (!_gmt.equalsIgnoreCase((_gmtlist[_timezoneID])))
                _timezoneID = indexOfGmt(_gmtlist, _gmt);
        }
        return _timezoneID;
    }

    /**
     * The raw offset in milliseconds excludes daylight saving, so a zone currently on summer time
     * still reports its standard offset.
     */
    public static int getDefaultRawOffset() {
        TimeZone _timezone = TimeZone.getDefault();
        return _timezone.getRawOffset();
    }

    /**
     * Returns the long standard-time name in English whatever the device language, which is the
     * text indexOfTimezoneName searches for aliases.
     */
    public static String getDefaultTimezoneName() {
        TimeZone _timezone = TimeZone.getDefault();
        return _timezone.getDisplayName(Locale.ENGLISH);
    }

    /**
     * Each entry is a comma-separated list of aliases; an entry matches when the zone name
     * contains any non-empty alias as a substring, and the first matching entry wins, so an entry
     * holding Pacific,PST matches the name Pacific Standard Time. Returns -1 when nothing matches.
     */
    public static int indexOfTimezoneName(String[] timezonelist_name, String _name) {
        for (int index = 0; index < timezonelist_name.length; index++) {
            String[] _value = timezonelist_name[index].split(",");
            for (int count = 0; count < _value.length; count++) {
                if (_value[count] != null && !_value[count].isEmpty() && _name.contains(_value[count])) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Formats a millisecond offset as sign, two-digit hours and two-digit minutes: -18000000 gives
     * -0500, 19800000 gives +0530 (330 minutes, 330 % 60 = 30), and 0 gives +0000. The absolute
     * value is split so the sign is written once in front.
     */
    private static String formatGmtOffset(int utc) {
        int _utc = Math.abs(utc);
        return String.format(Locale.US, "%s%02d%02d", utc < 0 ? "-" : "+",
                _utc / 3600000,
                (_utc / 60000) % 60);
    }

    /**
     * Checks whether daylight saving is in effect for the zone at the current moment, because the
     * calendar is created for now.
     */
    public static boolean isInDaylightTime(TimeZone timeZone) {
        return timeZone.inDaylightTime(Calendar.getInstance(timeZone).getTime());
    }

    /**
     * Case-insensitive exact match; returns 0 both when the first entry matches and when nothing
     * matches, so callers cannot tell the two apart.
     */
    public static int indexOfGmt(String[] timezonelist_gmt, String gmt) {
        for (int index = 0; index < timezonelist_gmt.length; index++) {
            if (timezonelist_gmt[index].equalsIgnoreCase(gmt))
                return index;
        }
        return 0;
    }
}
