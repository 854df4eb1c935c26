package schedule

import com.google.gson.annotations.Expose

/**
 * One plug's schedule record at the cloud schedule service: what SetSchedule stores (sent in
 * SetScheduleData) and what GetSchedule hands back (CloudScheduleData.result). timezoneOffset is
 * the plug's UTC offset in minutes with the sign inverted, 60 more while daylight saving time is
 * on (UTC+8 gives -480); switching is the same text as config.switching.
 */
class ScheduleResultData(
        @Expose var timezoneOffset: Int,
        @Expose var switching: String?,
        @Expose var config: ScheduleConfig?) {

    /** The plug's time zone as the service keeps it; the app only reads it. */
    @Expose var timeSetting: TimeSetting? = null

    class TimeSetting {
        /** UTC offset in whole hours. */
        @Expose var timezone = 0
        /** 1 while daylight saving time is on. */
        @Expose var daylightEnable = 0
    }
}
