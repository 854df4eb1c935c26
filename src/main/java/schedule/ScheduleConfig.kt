package schedule

import com.google.gson.annotations.Expose

/**
 * A plug's week schedule as the cloud schedule service keeps it (SP-2101W_V3). Slots 0..6 run
 * Sunday..Saturday: stateSwitchN switches the day's schedule on (1) or off (0), rulesListN holds
 * the day's rules in ScheduleUtil's text format. switching holds the seven days' on/off segments,
 * Sunday first. deviceTimezone is the plug's UTC offset in whole hours, daylightEnable 1 while
 * daylight saving time is on, masterSwitch 1 when the schedule runs at all.
 */
class ScheduleConfig {
    @Expose var stateSwitch0 = 0
    @Expose var stateSwitch1 = 0
    @Expose var stateSwitch2 = 0
    @Expose var stateSwitch3 = 0
    @Expose var stateSwitch4 = 0
    @Expose var stateSwitch5 = 0
    @Expose var stateSwitch6 = 0
    @Expose var rulesList0: String? = ""
    @Expose var rulesList1: String? = ""
    @Expose var rulesList2: String? = ""
    @Expose var rulesList3: String? = ""
    @Expose var rulesList4: String? = ""
    @Expose var rulesList5: String? = ""
    @Expose var rulesList6: String? = ""
    @Expose var switching: String? = ""
    @Expose var deviceTimezone = 0
    @Expose var daylightEnable = 0
    @Expose var masterSwitch = 0
}
