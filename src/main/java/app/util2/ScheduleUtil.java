/*
 * Keeps a weekly on/off timer in the shared DeviceConfig singleton and turns it into request
 * objects and display rows. Each weekday has a list of TimeRule entries, an enabled flag and a
 * 1440-character minute string. The add, replace and remove methods edit the live rule lists, and
 * mergeDay or storeMergedSchedule rebuilds that day's minute string from them, so a rule change
 * reaches the minute string only after a merge. The build methods pack minute strings into 360 hex
 * digits each and rule lists into five-character groups joined by '-'. decodeDaySchedule and
 * parseRules read those text forms back, and buildDisplayList splits a minute string into
 * alternating on/off time ranges.
 */
package app.util2;

import app.data.AppLog;
import app.data.AppDataHolder;
import app.data.DeviceConfig;
import app.data.SwitchItem;
import app.data.TimeRule;
import app.config.ScheduleRulesConfig;
import schedule.ScheduleConfig;
import schedule.ScheduleResultData;
import schedule.SetScheduleData;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

// Day numbers: 1 = Monday ... 5 = Friday, 7 = Sunday, any other value = Saturday.
public class ScheduleUtil {

    /**
     * Replaces the day's list with a new empty list instead of clearing it in place. A caller
     * still holding the old list from getDayRules keeps its entries and no longer edits the stored
     * one. The day's minute string is left as it was until the next merge.
     */
    public static void clearDayRules(int day){
        switch(day){
            case 7:
                DeviceConfig.getInstance().sundayRules = new ArrayList<>();
                break;
            case 1:
                DeviceConfig.getInstance().mondayRules = new ArrayList<>();
                break;
            case 2:
                DeviceConfig.getInstance().tuesdayRules = new ArrayList<>();
                break;
            case 3:
                DeviceConfig.getInstance().wednesdayRules = new ArrayList<>();
                break;
            case 4:
                DeviceConfig.getInstance().thursdayRules = new ArrayList<>();
                break;
            case 5:
                DeviceConfig.getInstance().fridayRules = new ArrayList<>();
                break;
            default:
                DeviceConfig.getInstance().saturdayRules = new ArrayList<>();
                break;
        }
    }

    /**
     * Stores the caller's list itself as the day's list, so later edits by the caller change the
     * stored rules too. A null argument is stored as given, and storeMergedSchedule then treats
     * that day as having nothing to merge.
     */
    public static void setDayRules(int day, ArrayList<TimeRule> rule){
        switch(day){
            case 7:
                DeviceConfig.getInstance().sundayRules = rule;
                break;
            case 1:
                DeviceConfig.getInstance().mondayRules = rule;
                break;
            case 2:
                DeviceConfig.getInstance().tuesdayRules = rule;
                break;
            case 3:
                DeviceConfig.getInstance().wednesdayRules = rule;
                break;
            case 4:
                DeviceConfig.getInstance().thursdayRules = rule;
                break;
            case 5:
                DeviceConfig.getInstance().fridayRules = rule;
                break;
            default:
                DeviceConfig.getInstance().saturdayRules = rule;
                break;
        }
    }

    /**
     * Appends to the end of the day's live list only when isDuplicateRule finds no rule with the
     * same start and end minute. A duplicate is dropped with no signal to the caller. The enable
     * flag is not compared, so an enabled and a disabled rule over the same span count as
     * duplicates.
     */
    public static void addRule(int day, TimeRule info){
        switch(day){
            case 7:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().sundayRules.add(info);
                break;
            case 1:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().mondayRules.add(info);
                break;
            case 2:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().tuesdayRules.add(info);
                break;
            case 3:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().wednesdayRules.add(info);
                break;
            case 4:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().thursdayRules.add(info);
                break;
            case 5:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().fridayRules.add(info);
                break;
            default:
                if(!isDuplicateRule(day,info))
                DeviceConfig.getInstance().saturdayRules.add(info);
                break;
        }
    }

    // return true=duplicate (same start and end minute), false=not duplicate
    public static boolean isDuplicateRule(int day, TimeRule rules){
        // Rules are matched on their AppUtil.minutesOfDay values, not on raw time values or the
        // enable flag. The loop returns at the first match, and an empty day list gives false.
        ArrayList<TimeRule> _list;

        int cST = AppUtil.minutesOfDay(rules.getStartTime());
        int cET = AppUtil.minutesOfDay(rules.getEndTime());

        _list = getDayRules(day);

        TimeRule _info ;
        int _st, _et;
        for(int i=0; i<_list.size(); i++){
            _info = _list.get(i);
            _st = AppUtil.minutesOfDay(_info.getStartTime());
            _et = AppUtil.minutesOfDay(_info.getEndTime());
            if( cST == _st && cET==_et)
                return true;
        }
        return false;
    }

    /**
     * Finds the first rule whose raw start time, end time and enable flag all equal old's, removes
     * it and appends info at the end, so the replaced rule moves to the last position. No
     * duplicate check is made on info. Returns false and leaves the list unchanged when the day
     * list is null or no rule matches.
     */
    public static boolean replaceRule(int day, TimeRule info, TimeRule old){
        ArrayList<TimeRule> _list = null;
        switch(day){
            case 7:
                _list = DeviceConfig.getInstance().sundayRules;
                break;
            case 1:
                _list = DeviceConfig.getInstance().mondayRules;
                break;
            case 2:
                _list = DeviceConfig.getInstance().tuesdayRules;
                break;
            case 3:
                _list = DeviceConfig.getInstance().wednesdayRules;
                break;
            case 4:
                _list = DeviceConfig.getInstance().thursdayRules;
                break;
            case 5:
                _list = DeviceConfig.getInstance().fridayRules;
                break;
            default:
                _list = DeviceConfig.getInstance().saturdayRules;
                break;
        }

        if(_list!=null){
            int _index = -1;
            for(int index=0; index< _list.size(); index++){
                TimeRule _one = _list.get(index);

                if( _one.getStartTime() == old.getStartTime() && _one.getEndTime() == old.getEndTime() && _one.isRuleEnable() == old.isRuleEnable() ){
                    _index = index;
                    break;
                }
            }

            if(_index>=0 && _index<_list.size()){
                _list.remove(_index);
                _list.add(info);
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Every branch reads the same getDayRules(day) list, so the switch gives the same result as
     * one call. Removes the first rule equal to info in raw start, end and enable flag; when none
     * matches, the list is left as is. Passing the same list back to setDayRules keeps the stored
     * reference unchanged.
     */
    public static void removeRule(int day, TimeRule info){
        ArrayList<TimeRule> _list = null;

        switch(day){
            case 7:
                _list = getDayRules(day);
                break;
            case 1:
                _list = getDayRules(day);
                break;
            case 2:
                _list = getDayRules(day);
                break;
            case 3:
                _list = getDayRules(day);
                break;
            case 4:
                _list = getDayRules(day);
                break;
            case 5:
                _list = getDayRules(day);
                break;
            default:
                _list = getDayRules(day);
                break;
        }

        int _index = -1;
        for(int index=0; index< _list.size(); index++){
            TimeRule _one = _list.get(index);

            if( _one.getStartTime() == info.getStartTime() && _one.getEndTime() == info.getEndTime() && _one.isRuleEnable() == info.isRuleEnable() ){
                _index = index;
                break;
            }
        }

        if(_index != -1 && _index < _list.size()){
            _list.remove(_index);
        }
        setDayRules(day, _list);
    }

    /**
     * Returns the stored list itself, not a copy, so callers that add to or remove from it change
     * DeviceConfig directly.
     */
    public static ArrayList<TimeRule> getDayRules(int day){
        switch(day){
            case 7:
                return DeviceConfig.getInstance().sundayRules;
            case 1:
                return DeviceConfig.getInstance().mondayRules;
            case 2:
                return DeviceConfig.getInstance().tuesdayRules;
            case 3:
                return DeviceConfig.getInstance().wednesdayRules;
            case 4:
                return DeviceConfig.getInstance().thursdayRules;
            case 5:
                return DeviceConfig.getInstance().fridayRules;
            default:
                return DeviceConfig.getInstance().saturdayRules;
        }
    }

    /**
     * Every branch makes the same call, so any day number goes through storeMergedSchedule with
     * the list that getDayRules picks for it, including the Saturday default.
     */
    public static void mergeDay(int day){
        switch(day){
            case 7:
                storeMergedSchedule(getDayRules(day), day);
                break;
            case 1:
                storeMergedSchedule(getDayRules(day), day);
                break;
            case 2:
                storeMergedSchedule(getDayRules(day), day);
                break;
            case 3:
                storeMergedSchedule(getDayRules(day), day);
                break;
            case 4:
                storeMergedSchedule(getDayRules(day), day);
                break;
            case 5:
                storeMergedSchedule(getDayRules(day), day);
                break;
            default:
                storeMergedSchedule(getDayRules(day), day);
                break;
        }
    }

    // Marks every minute covered by an enabled rule with '1' in a 1440-character day string.
    public static void storeMergedSchedule( ArrayList<TimeRule> rules, int day) {
        // A null list leaves the stored minute string for the day untouched rather than clearing
        // it.
        if(rules == null)
            return;

        TimeRule _info;
        int _S_Time, _E_Time;
        boolean _enable;

        // String.format pads 0 to width 1440, giving 1439 spaces and a final '0'. Minutes with no
        // enabled rule stay as those characters, which encodeDaySchedule and buildDisplayList both
        // read as off because they test only for '1'.
        StringBuffer _list = new StringBuffer(String.format("%1440d", 0));
        int _count;
        for(int index = 0 ; index < rules.size() ; index++) {
            _info = rules.get(index);
            _S_Time = AppUtil.minutesOfDay(_info.getStartTime());
            _E_Time = AppUtil.minutesOfDay(_info.getEndTime());
            // An end of minute 0 means the rule runs to the end of the day: a rule from 22:00 to
            // 00:00 marks minutes 1320 to 1439.
            if(_E_Time == 0)
                _E_Time = 1440;
            _enable = _info.isRuleEnable();

            // Disabled rules add nothing. For a rule from 08:00 to 09:30 the loop marks indexes
            // 480 to 569 and leaves the end minute itself off. A rule whose start is not before
            // its end marks nothing, and overlapping rules just mark the same minutes again.
            if(_enable) {
                // The length bound keeps an end minute past 1440 from writing beyond the string.
                for (_count = _S_Time; _count < _E_Time && _count < _list.length(); _count++)
                    _list.setCharAt(_count, '1');
            }
        }

        AppLog.log("mergeSchedule=" + _list.toString());

        switch(day){
            case 7:
                DeviceConfig.getInstance().scheduleSunday = _list.toString();
                break;
            case 1:
                DeviceConfig.getInstance().scheduleMonday = _list.toString();
                break;
            case 2:
                DeviceConfig.getInstance().scheduleTuesday = _list.toString();
                break;
            case 3:
                DeviceConfig.getInstance().scheduleWednesday = _list.toString();
                break;
            case 4:
                DeviceConfig.getInstance().scheduleThursday = _list.toString();
                break;
            case 5:
                DeviceConfig.getInstance().scheduleFriday = _list.toString();
                break;
            default:
                DeviceConfig.getInstance().scheduleSaturday = _list.toString();
                break;
        }
    }

    /**
     * Only sets the flag; the day's rules and minute string are kept. buildScheduleRequest sends
     * an all-zero day for any day whose flag is off.
     */
    public static void setDayEnabled(int day, boolean onoff){
        switch(day){
            case 7:
                DeviceConfig.getInstance().sundayOn = onoff;
                break;
            case 1:
                DeviceConfig.getInstance().mondayOn = onoff;
                break;
            case 2:
                DeviceConfig.getInstance().tuesdayOn = onoff;
                break;
            case 3:
                DeviceConfig.getInstance().wednesdayOn = onoff;
                break;
            case 4:
                DeviceConfig.getInstance().thursdayOn = onoff;
                break;
            case 5:
                DeviceConfig.getInstance().fridayOn = onoff;
                break;
            default:
                DeviceConfig.getInstance().saturdayOn = onoff;
                break;
        }
    }

    /**
     * Fills slots 0 to 6 from Sunday to Saturday, so day number 7 maps to slot 0 and numbers 1 to
     * 6 map to slots 1 to 6. Unlike buildScheduleRequest, each minute string is encoded whatever
     * its enabled flag, and the flag is sent separately as an int. Each rule list must be non-null
     * because encodeRules reads its size.
     */
    public static Object buildWeeklyRequest(){
        app.config.ScheduleConfig _data = new app.config.ScheduleConfig();

        _data.feature.schedule0State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleSunday);
        _data.feature.schedule0Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().sundayOn);
        _data.feature.schedule0Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().sundayRules);

        _data.feature.schedule1State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleMonday);
        _data.feature.schedule1Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().mondayOn);
        _data.feature.schedule1Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().mondayRules);

        _data.feature.schedule2State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleTuesday);
        _data.feature.schedule2Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().tuesdayOn);
        _data.feature.schedule2Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().tuesdayRules);

        _data.feature.schedule3State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleWednesday);
        _data.feature.schedule3Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().wednesdayOn);
        _data.feature.schedule3Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().wednesdayRules);

        _data.feature.schedule4State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleThursday);
        _data.feature.schedule4Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().thursdayOn);
        _data.feature.schedule4Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().thursdayRules);

        _data.feature.schedule5State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleFriday);
        _data.feature.schedule5Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().fridayOn);
        _data.feature.schedule5Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().fridayRules);

        _data.feature.schedule6State = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().scheduleSaturday);
        _data.feature.schedule6Switch = AppUtil.booleanToInt(DeviceConfig.getInstance().saturdayOn);
        _data.feature.schedule6Rules = ScheduleUtil.encodeRules(DeviceConfig.getInstance().saturdayRules);

        return _data;
    }

    /**
     * Combines DeviceConfig with the time zone and daylight flag held in the device controller's
     * cloud schedule data. Every object along that getter chain must be non-null.
     */
    public static Object buildScheduleRequest(PlugJobManager plugCgiManager){
        AppDataHolder devInfo = plugCgiManager.getFragment().getDeviceController();
        StringBuilder builder = new StringBuilder();
        String sun, mon, tue, wed, thu, fri, sat;
        AppLog.log("Schedule sun="+DeviceConfig.getInstance().scheduleSunday);
        AppLog.log("Schedule mon="+DeviceConfig.getInstance().scheduleMonday);
        AppLog.log("Schedule tue="+DeviceConfig.getInstance().scheduleTuesday);
        AppLog.log("Schedule wed="+DeviceConfig.getInstance().scheduleWednesday);
        AppLog.log("Schedule thu="+DeviceConfig.getInstance().scheduleThursday);
        AppLog.log("Schedule fri="+DeviceConfig.getInstance().scheduleFriday);
        AppLog.log("Schedule sat="+DeviceConfig.getInstance().scheduleSaturday);

        // A day whose flag is off is passed as null, so encodeDaySchedule returns 360 '0' digits
        // and the device gets no on minutes that day. Its rules still go into the rules lists
        // below.
        sun = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().sundayOn ? DeviceConfig.getInstance().scheduleSunday : null);
        mon = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().mondayOn ? DeviceConfig.getInstance().scheduleMonday : null);
        tue = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().tuesdayOn ? DeviceConfig.getInstance().scheduleTuesday : null);
        wed = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().wednesdayOn ? DeviceConfig.getInstance().scheduleWednesday : null);
        thu = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().thursdayOn ? DeviceConfig.getInstance().scheduleThursday : null);
        fri = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().fridayOn ? DeviceConfig.getInstance().scheduleFriday : null);
        sat = ScheduleUtil.encodeDaySchedule(DeviceConfig.getInstance().saturdayOn ? DeviceConfig.getInstance().scheduleSaturday : null);

        AppLog.log("sun="+sun);
        AppLog.log("mon="+mon);
        AppLog.log("tue="+tue);
        AppLog.log("wed="+wed);
        AppLog.log("thu="+thu);
        AppLog.log("fri="+fri);
        AppLog.log("sat="+sat);

        // Days are joined Sunday first. When each day is a valid 1440-minute string or is replaced
        // by the empty form, the result is 7 × 360 = 2520 hex digits.
        builder.append(sun);
        builder.append(mon);
        builder.append(tue);
        builder.append(wed);
        builder.append(thu);
        builder.append(fri);
        builder.append(sat);
        String switching = builder.toString();
        AppLog.log("switching="+switching);

        ScheduleConfig config = new ScheduleConfig();
        config.setStateSwitch0(AppUtil.booleanToInt(DeviceConfig.getInstance().sundayOn));
        config.setStateSwitch1(AppUtil.booleanToInt(DeviceConfig.getInstance().mondayOn));
        config.setStateSwitch2(AppUtil.booleanToInt(DeviceConfig.getInstance().tuesdayOn));
        config.setStateSwitch3(AppUtil.booleanToInt(DeviceConfig.getInstance().wednesdayOn));
        config.setStateSwitch4(AppUtil.booleanToInt(DeviceConfig.getInstance().thursdayOn));
        config.setStateSwitch5(AppUtil.booleanToInt(DeviceConfig.getInstance().fridayOn));
        config.setStateSwitch6(AppUtil.booleanToInt(DeviceConfig.getInstance().saturdayOn));
        config.setRulesList0(encodeRules(DeviceConfig.getInstance().sundayRules));
        config.setRulesList1(encodeRules(DeviceConfig.getInstance().mondayRules));
        config.setRulesList2(encodeRules(DeviceConfig.getInstance().tuesdayRules));
        config.setRulesList3(encodeRules(DeviceConfig.getInstance().wednesdayRules));
        config.setRulesList4(encodeRules(DeviceConfig.getInstance().thursdayRules));
        config.setRulesList5(encodeRules(DeviceConfig.getInstance().fridayRules));
        config.setRulesList6(encodeRules(DeviceConfig.getInstance().saturdayRules));

        config.setDeviceTimezone(devInfo.getCloudScheduleData().getResult().getConfig().getDeviceTimezone());
        config.setDaylightEnable(devInfo.getCloudScheduleData().getResult().getConfig().getDaylightEnable());
        // The master switch is always sent as on.
        config.setMasterSwitch(1);
        config.setSwitching(switching);

        // Offset in minutes, negated, with one extra hour when daylight saving is on
        int zone = devInfo.getCloudScheduleData().getResult().getConfig().getDeviceTimezone();
        // For zone 8 with daylight off, the offset is -(480 + 0) = -480; for zone -5 with daylight
        // on, it is -(-300 + 60) = 240. Any daylight value other than 1 adds nothing.
        int offset = (zone * 60 + (devInfo.getCloudScheduleData().getResult().getConfig().getDaylightEnable() == 1 ? 60 : 0)) * -1;

        // The token is the device id, the device user name and password joined by ':'.
        return new SetScheduleData(EncodingHelper.Base64Encoder.encode(plugCgiManager.getFragment().getDeviceUid() + ":"
                + DeviceConfig.getInstance().username + ":" + DeviceConfig.getInstance().password), plugCgiManager.getFragment().getDeviceUid()
                , DeviceConfig.getInstance().mac, new ScheduleResultData(offset, switching, config));
    }

    /**
     * Fills only the slot for the given day, using the same slot numbering as buildWeeklyRequest.
     * Here 6 is Saturday, and any number outside 1 to 7 returns the packet with no day filled. The
     * day's minute string is encoded whatever its enabled flag.
     */
    public static Object buildDayPacket(int day){
        ScheduleRulesConfig _data = new ScheduleRulesConfig();

        switch(day){
            case 7:
                _data.feature.schedule0State = encodeDaySchedule(DeviceConfig.getInstance().scheduleSunday);
                _data.feature.schedule0Rules = encodeRules(DeviceConfig.getInstance().sundayRules);
                break;
            case 1:
                _data.feature.schedule1State = encodeDaySchedule(DeviceConfig.getInstance().scheduleMonday);
                _data.feature.schedule1Rules = encodeRules(DeviceConfig.getInstance().mondayRules);
                break;
            case 2:
                _data.feature.schedule2State = encodeDaySchedule(DeviceConfig.getInstance().scheduleTuesday);
                _data.feature.schedule2Rules = encodeRules(DeviceConfig.getInstance().tuesdayRules);
                break;
            case 3:
                _data.feature.schedule3State = encodeDaySchedule(DeviceConfig.getInstance().scheduleWednesday);
                _data.feature.schedule3Rules = encodeRules(DeviceConfig.getInstance().wednesdayRules);
                break;
            case 4:
                _data.feature.schedule4State = encodeDaySchedule(DeviceConfig.getInstance().scheduleThursday);
                _data.feature.schedule4Rules = encodeRules(DeviceConfig.getInstance().thursdayRules);
                break;
            case 5:
                _data.feature.schedule5State = encodeDaySchedule(DeviceConfig.getInstance().scheduleFriday);
                _data.feature.schedule5Rules = encodeRules(DeviceConfig.getInstance().fridayRules);
                break;
            case 6:
                _data.feature.schedule6State = encodeDaySchedule(DeviceConfig.getInstance().scheduleSaturday);
                _data.feature.schedule6Rules = encodeRules(DeviceConfig.getInstance().saturdayRules);
                break;
            default:
                break;
        }
        return _data;
    }

    /**
     * Resets the minute strings to null and every enabled flag to false but leaves the rule lists.
     * Encoding a null string gives the empty 360-digit form, and mergeDay rebuilds a string from
     * the kept rules.
     */
    public static void clearAllSchedules(){
        DeviceConfig.getInstance().scheduleSunday = null;
        DeviceConfig.getInstance().sundayOn = false;

        DeviceConfig.getInstance().scheduleMonday = null;
        DeviceConfig.getInstance().mondayOn = false;

        DeviceConfig.getInstance().scheduleTuesday = null;
        DeviceConfig.getInstance().tuesdayOn = false;

        DeviceConfig.getInstance().scheduleWednesday = null;
        DeviceConfig.getInstance().wednesdayOn = false;

        DeviceConfig.getInstance().scheduleThursday = null;
        DeviceConfig.getInstance().thursdayOn = false;

        DeviceConfig.getInstance().scheduleFriday = null;
        DeviceConfig.getInstance().fridayOn = false;

        DeviceConfig.getInstance().scheduleSaturday = null;
        DeviceConfig.getInstance().saturdayOn = false;
    }

    // Packs a 1440-minute on/off string into 360 hex digits, four minutes per digit.
    public static String encodeDaySchedule(String day){
        String _result = "";
        // Any string that is null or not exactly 1440 characters gives the all-zero form from
        // emptyDaySchedule instead of a partial result.
        if(day == null)
            return emptyDaySchedule();

        if(day.length() != 24*60)
            return emptyDaySchedule();

        int _length = day.length();
        // Steps through groups of four minutes with the first minute in the highest bit, so
        // '1','1','0','1' gives 8+4+0+1 = 13, written as D. With length 1440 the loop runs 360
        // times, and any character other than '1' counts as 0.
        for(int count = 0; count <= (_length-4); count+=4){
            int nibble=0;
            nibble |= (day.charAt(count+0)=='1' ? 1: 0)*8;
            nibble |= (day.charAt(count+1)=='1' ? 1: 0)*4;
            nibble |= (day.charAt(count+2)=='1' ? 1: 0)*2;
            nibble |= (day.charAt(count+3)=='1' ? 1: 0)*1;

            // Each nibble is 0 to 15, so exactly one digit is appended, with A to F in upper case.
            String output = Integer.toHexString(nibble).toUpperCase();
            _result += output;
        }
        return _result;
    }

    /**
     * Expands each hex digit into four '0'/'1' characters with the highest bit first, so D gives
     * 1101 and 360 digits give a 1440-minute string. The input must be non-null, and a non-hex
     * character makes Integer.parseInt throw NumberFormatException. No length check is made, so
     * the output is always four times the input length.
     */
    public static String decodeDaySchedule(String value){
        int _len = value.length();
        String _oneday = "";
        for(int count = 0 ; count < _len ; count++ ){
            int nibble = Integer.parseInt(""+value.charAt(count), 16);

            _oneday += (((nibble&8) != 0) ? '1':'0');
            _oneday += (((nibble&4) != 0) ? '1':'0');
            _oneday += (((nibble&2) != 0) ? '1':'0');
            _oneday += (((nibble&1) != 0) ? '1':'0');
        }
        return _oneday;
    }

    /**
     * Returns 360 '0' digits, the encoded form of a day with every minute off.
     */
    public static String emptyDaySchedule(){
        char[] schedule = new char[(24 * 60) / 4];
        Arrays.fill(schedule, '0');
        return new String(schedule);
    }

    /**
     * Writes each rule as five characters: start hour, start minute, end hour and end minute, each
     * mapped through toTimeChar, then '1' if enabled or '0' if not. Groups are joined by '-', so
     * two rules give eleven characters and an empty list gives an empty string. Hours and minutes
     * come from Calendar in the default time zone, and the list must be non-null.
     */
    public static String encodeRules(ArrayList<TimeRule> day_rules){
        String _result = "";
        int _size = day_rules.size();
        for(int index = 0 ; index < _size ; index++){
            TimeRule _info = day_rules.get(index);
            boolean _enable = _info.isRuleEnable();
            Calendar _c = Calendar.getInstance();
            _c.setTimeInMillis(_info.getStartTime());
            int starth = _c.get(Calendar.HOUR_OF_DAY);
            int startm = _c.get(Calendar.MINUTE);
            _c.setTimeInMillis(_info.getEndTime());
            int endh = _c.get(Calendar.HOUR_OF_DAY);
            int endm = _c.get(Calendar.MINUTE);
            if(index != 0) _result +="-";

            _result += String.valueOf(toTimeChar(starth))+String.valueOf(toTimeChar(startm))+String.valueOf(toTimeChar(endh))+String.valueOf(toTimeChar(endm));
            _result +=  _enable ? "1" : "0";
        }
        return _result;
    }

    /**
     * Uses the value as an index into AppLog.timeChars; a value at or past the end of the table
     * becomes '0'.
     */
    public static char toTimeChar(int value){
        if(value < AppLog.timeChars.length) return AppLog.timeChars[value];
        else return '0';
    }

    /**
     * Reverses encodeRules. Any input that is null or contains the text null gives null. Groups
     * shorter than five characters are skipped, characters after the fifth are ignored, and only a
     * '1' in the fifth place enables the rule.
     */
    public static ArrayList<TimeRule> parseRules(String value){
        if(value == null || value.contains("null"))
            return null;
        String _list[] = value.split("-");
        if(_list == null)
            return null;
        int _length = _list.length;
        ArrayList<TimeRule> _arr = new ArrayList<>();
        for(int index = 0 ; index < _length; index++){
            String _Svalue = _list[index];
            if(_Svalue.length()<5) continue;
            int sh = charToIndex(_Svalue.charAt(0));
            int sm = charToIndex(_Svalue.charAt(1));
            int eh = charToIndex(_Svalue.charAt(2));
            int em = charToIndex(_Svalue.charAt(3));
            boolean enable = (_Svalue.charAt(4) == '1');
            // Start and end are set on today's date in the default time zone with only hour and
            // minute changed, so seconds and milliseconds keep their values from the moment of the
            // call. An end of 00:00 therefore comes out earlier than the start on the same date.
            Calendar _c = Calendar.getInstance();
            _c.set(Calendar.HOUR_OF_DAY, sh);
            _c.set(Calendar.MINUTE, sm);
            long starttime = _c.getTimeInMillis();
            _c.set(Calendar.HOUR_OF_DAY, eh);
            _c.set(Calendar.MINUTE, em);
            long endtime = _c.getTimeInMillis();

            TimeRule _rule  = new TimeRule(starttime, endtime, enable);
            _arr.add(_rule);
        }
        return _arr;
    }

    /**
     * Does a linear search of AppLog.timeChars and returns the first matching index. An unknown
     * character maps to 0, so it reads back as hour or minute 0.
     */
    public static int charToIndex(char value){
        int _length = AppLog.timeChars.length;
        for(int index = 0 ; index < _length ; index++){
            if( AppLog.timeChars[index] == value) return index;
        }
        return 0;
    }

    /**
     * Walks the minute string once, grouping equal neighbouring characters into runs, and emits
     * one SwitchItem per run whose text covers the run's first and last minute. The first item's
     * power is on when the first character is '1', and power flips after each item. The string
     * must be non-empty; a one-character string gives an empty list.
     */
    public static ArrayList<SwitchItem> buildDisplayList(String day_list){
        boolean _power;
        long _run_length;
        long _start_time;
        int _pre_value;
        if( day_list.charAt(0) == '1' ) _pre_value = 1 ;
        else _pre_value = 0;
        _run_length = _start_time = 0L;
        _run_length++;
        SimpleDateFormat _simple = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        ArrayList<SwitchItem> _list = new ArrayList<>();

        int _s_h , _s_m , _e_h , _e_m;
        int current;

        _power = (_pre_value == 0)? false: true;

        boolean isLastone;
        for(int count = 1; count < day_list.length() ; count++){
            if(day_list.charAt(count) == '1') current = 1;
            else current = 0;

            // The last index always closes the current run and counts that minute in it when it
            // matches. An all-'0' string of 1440 characters therefore gives a single off item,
            // 00:00:00 ~ 23:59:59.
            if( current == _pre_value && (count != (day_list.length() -1)) ) _run_length++;
            else{
                // A run is shown ending at the minute before end_time, with 59 seconds. A run from
                // 0 to 480 becomes 00:00:00 ~ 07:59:59, and one ending at 510 ends at 08:29:59.
                long _end_time = (_start_time)+_run_length;
                String _msg = "";
                isLastone=false;
                _s_h = (int)(_start_time/60);
                _s_m = (int)(_start_time%60);
                _e_h = (int)(_end_time/60);
                _e_m = (int)(_end_time%60);

                if(_e_m==0){
                    _e_h--;
                    _e_m=59;
                }else if(_e_m==59 && _e_h==23 ){
                    // When the last character differs from the one before it, this run ends at
                    // 23:58 and the final minute gets its own item below. For 1439 '0's followed
                    // by a '1', this gives an off item 00:00:00 ~ 23:58:59 and an on item 23:59:00
                    // ~ 23:59:59.
                    if(current != _pre_value)
                    {
                        _e_m--;
                        isLastone=true;
                    }
                }else{
                    _e_m--;
                }

                // The date part of cal is today, and only the HH:mm:ss text is kept, so the date
                // does not affect the result.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, _s_h);
                cal.set(Calendar.MINUTE, _s_m);
                cal.set(Calendar.SECOND, 0);
                Date _tmpdate = new Date(cal.getTimeInMillis());
                _msg += _simple.format(_tmpdate);

                _msg += " ~ ";
                cal.set(Calendar.HOUR_OF_DAY, _e_h);
                cal.set(Calendar.MINUTE, _e_m);
                cal.set(Calendar.SECOND, 59);
                _tmpdate = new Date(cal.getTimeInMillis());
                _msg += _simple.format(_tmpdate);

                // The next run starts where this one ended, with a length of 1 for the character
                // at count that closed it.
                _start_time = _end_time;
                _pre_value = current;
                _run_length = 0;
                _run_length++;
                SwitchItem _schedule_data = new SwitchItem(_msg, _power);
                _list.add(_schedule_data);
                _power = !_power;

                if(isLastone)
                {
                    _schedule_data = new SwitchItem("23:59:00 ~ 23:59:59", _power);
                    _list.add(_schedule_data);
                }
            }
        }
        return _list;
    }
}
