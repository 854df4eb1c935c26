package schedule

import com.google.gson.annotations.Expose

/** The cloud schedule service's answer to GetSchedule: the plug's stored schedule record. */
class CloudScheduleData {
    @Expose var result: ScheduleResultData? = null
}
