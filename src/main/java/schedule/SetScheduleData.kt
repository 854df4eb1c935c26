package schedule

import com.google.gson.annotations.Expose

/**
 * SetSchedule's request: the signed token, the plug's uid and mac, and the schedule record the
 * service stores for the plug.
 */
class SetScheduleData(
        @Expose val token: String?,
        @Expose val uid: String?,
        @Expose val mac: String?,
        @Expose val scheduleBody: ScheduleResultData?)
