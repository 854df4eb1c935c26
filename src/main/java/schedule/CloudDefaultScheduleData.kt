package schedule

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * SetSchedule's request that gives a plug the empty default schedule in the phone's time zone
 * (after adding or resetting it). On the wire its body has the shape of SetScheduleData's record:
 * the time zone goes out as timeSetting {timezone, daylightEnable}.
 */
class CloudDefaultScheduleData(
        @Expose val token: String?,
        @Expose val uid: String?,
        @Expose val mac: String?) {

    @Expose val scheduleBody = ScheduleBody()

    class ScheduleBody {
        /** UTC offset in minutes with the sign inverted, 60 more in daylight saving time. */
        @Expose var timezoneOffset = 0
        @Expose @SerializedName("timeSetting") val timeZoneInfo = TimeZoneInfo()
    }

    class TimeZoneInfo {
        @Expose @SerializedName("timezone") var utcOffsetHours = 0
        @Expose @SerializedName("daylightEnable") var daylightSaving = 0
    }
}
